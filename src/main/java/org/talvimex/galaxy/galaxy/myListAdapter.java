/*
 * Backs a contact list with rows of maps keyed "contactno", "sip_user" and "sip", and offers
 * fast-scroll sections by first character. The constructor scans the rows once, maps each
 * uppercase first character to the index of its first row, and sorts those characters into the
 * sections array that getPositionForSection looks up. getView builds each row, showing a letter
 * header where the first character changes from the previous row. Headers and sections line up
 * only when rows are ordered by contactno.
 */
package org.talvimex.galaxy.galaxy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.talvimex.galaxy.R;

public class myListAdapter extends BaseAdapter implements SectionIndexer{
	
	public Context ctx;
	public ViewHolder holder;
	public LayoutInflater inflate;
	public int i=0;
	public int flag=0;
	public int pos=0;
	public int favflag=0;
	// for ImageLoader
		public ImageLoader imageLoader; 
	public Bitmap mIcon1;	public Bitmap mIcon2;
	public LinearLayout header;
	public TextView alpha ;
	
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> rows;
	public View view;
	public TextView txtname;
	public TextView txttype;
	public TextView textSipUser;
	public String[] favstar1;
	String pasteData = "";
	public String server_ip = "";
	String from;
	
	public myListAdapter(ArrayList<HashMap<String, Object>> rows, Context ctx1, String from1)
	{
	
		this.ctx = ctx1;
		this.rows = rows;
		this.from = from1;
		this.mInflater = LayoutInflater.from(ctx1);
		// ImageLoader class instance
		imageLoader = new ImageLoader(ctx.getApplicationContext());
		
		alphaIndexer = new HashMap<String, Integer>();
	       int size = rows.size();
	       
	       SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			server_ip = pref.getString("server", "203.0.113.10");
	       
	       // Keeps the first index for each character, so "alice", "Bob", "anna" gives A->0 and
	       // B->1; "anna" does not replace A. Empty numbers get no section.
	       for (int x = 0; x < size; x++) {
				String s = rows.get(x).get("contactno").toString();
				
				if(s.length()>0){
					
					String ch  = s.substring(0, 1);
					
					// here I am using UpperCase to merge data
					ch = ch.toUpperCase();
					
					// HashMap will prevent duplication of data
					if (!alphaIndexer.containsKey(ch))
						alphaIndexer.put(ch, x);
					
				}
			}
		 		 
		
		Set<String> sectionLetters = alphaIndexer.keySet();
		
		// create a list from the set to sort
	    ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		
	    // Sorting orders the sections by character code, so {"B", "+", "A"} becomes ["+", "A",
	    // "B"].
	    Collections.sort(sectionList);
		
		
	    sections = new String[sectionList.size()];
	    
	    sectionList.toArray(sections);
	
	}
	@Override
	public int getCount() {
		
		return rows.size();
	}
	@Override
	public Object getItem(int position) {
		
		return rows.get(position);
	}
	@Override
	public long getItemId(int position) {
	
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		
		// The pos field is overwritten on every call and only holds the row currently being built.
		pos = position;
		
		// The context must be an Activity, or this cast throws ClassCastException.
		inflate = ((Activity)ctx).getLayoutInflater();
		
		// A new row view is inflated on every call and convertView is not used.
		view = inflate.inflate(R.layout.contact_entry, null);
		
			header = (LinearLayout) view.findViewById(R.id.section);
			txtname = (TextView) view.findViewById(R.id.contactEntryText);
			textSipUser = (TextView) view.findViewById(R.id.textSipUser);
			txttype = (TextView) view.findViewById(R.id.siptype);
			alpha = (TextView) view.findViewById(R.id.alpha);
			
			String label = (String) rows.get(pos).get("contactno");
			// The label must be non-empty here, because charAt(0) throws on an empty string even
			// though the constructor skips empty numbers.
			char firstChar = label.toUpperCase().charAt(0);
			
			// The first row always gets a header. Later rows get one only when their first
			// character differs from the previous row's, so "Anna" then "Bob" puts a "B" header on
			// Bob.
			if (pos == 0) {
			   
				setSection(header, label);
			 }
			 else {
			   
				 String preLabel = (String) rows.get(pos-1).get("contactno");
			   char preFirstChar = preLabel.toUpperCase().charAt(0);
			   
			   if (firstChar != preFirstChar) {
			        setSection(header, label);
			      }
			   else {
				   header.setVisibility(View.GONE);
			      }
			  
			 }
							
			String sip_name = (String) rows.get(pos).get("sip_user");
			
			
			txtname.setText(label);
			
			//setting sip username and type
			
			if(from.equals("GALAXY"))
			 {
				textSipUser.setVisibility(View.VISIBLE);
				textSipUser.setText("("+sip_name+")");
			 }
			else if(from.equals("ALL_CONTACT"))
			{
				if(((String) rows.get(pos).get("sip")).equals("Galaxy"))
				{
					textSipUser.setVisibility(View.VISIBLE);
					textSipUser.setText("("+sip_name+")");
				}
				else
				{
					textSipUser.setVisibility(View.GONE);
				}
			}
			else
			{
				textSipUser.setVisibility(View.GONE);
			}
			
			txttype.setText((String) rows.get(pos).get("sip"));
		
		ImageView img = (ImageView) view.findViewById(R.id.contact_image);
		
		String username = textSipUser.getText().toString();
		
		return view;
		
	}
	
	private void setSection(LinearLayout header, String label) {
        
		// Three leading spaces pad the uppercased first character shown in the header.
		alpha.setText("   "+label.substring(0, 1).toUpperCase());
		
  }
	
	//the ViewHolder class
    class ViewHolder{
        TextView v;
        TextView v1;
        LinearLayout header;
        TextView v2;
        TextView flag;
    }
    HashMap<String, Integer> alphaIndexer;
	String[] sections;
	public int getPositionForSection(int section) {
        // The section index must be within sections, and the map lookup is unboxed to an int.
        return alphaIndexer.get(sections[section]);
    }
	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
	@Override
	public Object[] getSections() {
		return sections;
	}
}
