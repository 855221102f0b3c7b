/*
 * Binds call-log maps to calllog_adaptor rows, showing name, number, time and count, while type,
 * duration and real time are set but hidden. The row's type code chooses the call icon and the
 * name colour. Clicking a row's button checks whether its number is in the "siparray" preference
 * and stores the result in the adapter-wide flag and siptype fields, where the last click wins.
 * The three bitmaps are decoded once in the constructor and shared by every row.
 */
package org.talvimex.galaxy.galaxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.talvimex.galaxy.R;

public class Calllogadaptor extends BaseAdapter{

	public ViewHolder holder;
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> chats;
	private Context context;
	/**
	 * sip_number_pref is overwritten on each getsiptype call with the raw comma-separated
	 * preference.
	 */
	public String notif="",sip_number_pref="";
	public int flag=0;
	/**
	 * siptype is "Unit-Talk" after a click on a listed number and empty otherwise.
	 */
	public String sipnumbers="",siptype="",ctime="",cnum="";
	public Bitmap m,r,d;

	public Calllogadaptor(ArrayList<HashMap<String, Object>> chat, Context context,
			String sip_number_pref
			) {
		this.context = context;
		this.sipnumbers=sip_number_pref;
		this.chats = chat;

		mInflater = LayoutInflater.from(context);
		// r and d decode the same drawable, so "r" and "d" rows look the same.
		m = BitmapFactory.decodeResource(context.getResources(),R.drawable.call_stop);  
		r = BitmapFactory.decodeResource(context.getResources(),R.drawable.sym_call);  
		d = BitmapFactory.decodeResource(context.getResources(),R.drawable.sym_call);  
	}

	@Override
	public int getCount() {
		return chats.size();
	}

	@Override
	public Object getItem(int position) {
		return chats.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.calllog_adaptor, null);

			holder = new ViewHolder();

			holder.imgbtn = (ImageButton) convertView.findViewById(R.id.imgbtn);
			holder.realtime = (TextView) convertView.findViewById(R.id.txtrealtime);
			holder.txtname = (TextView) convertView.findViewById(R.id.txtname);
			holder.txtnum = (TextView) convertView.findViewById(R.id.txtnumber);
			holder.txttype = (TextView) convertView.findViewById(R.id.txtcalltype);
			holder.txtcount = (TextView) convertView.findViewById(R.id.txtcount);
			holder.txttime = (TextView) convertView.findViewById(R.id.txttime);	
			holder.txtduration = (TextView) convertView.findViewById(R.id.txtduration);	
			holder.imgcall = (ImageView) convertView.findViewById(R.id.imgcall);	
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A recycled view shows another row: all of it is bound to this position.
		holder.txttype.setVisibility(View.VISIBLE);
		// notif is an adapter field, but it is written and read within this same call, so each
		// bind sees its own row's type; a missing "type" entry throws.
		notif=chats.get(position).get("type").toString();
		// The type, duration and real-time views stay hidden, yet their text is still set for each
		// row.
		holder.txttype.setVisibility(View.GONE);
		holder.txtduration.setText((String) chats.get(position).get("duration"));
		holder.txtduration.setVisibility(View.GONE);
		holder.realtime.setText((String) chats.get(position).get("realtime"));
		holder.txtcount.setText((String) chats.get(position).get("count"));
		holder.realtime.setVisibility(View.GONE);
		convertView.setLongClickable(true);
		holder.imgbtn.setFocusable(true);
		
		holder.imgbtn.setOnClickListener(new View.OnClickListener() {
			private int pos=position;

			public void onClick(View v) {

				// Uses the position this view was last bound to and stores the result in the
				// adapter-wide flag and siptype fields.
				flag=getsiptype(chats.get(position).get("number").toString());

				// getsiptype returns only 0 or 1, so any other value cannot occur here.
				if(flag==1)
				{
					siptype="Unit-Talk";					
				}
				else{
					siptype="";
				}

			}
		});
		
		// "m" gets the stop icon and a red name, "r" and "d" the call icon and the number's
		// colour; any other type keeps the image it has.
		holder.txtname.setTextColor(holder.txtnum.getTextColors());
		if(notif.equals("m"))
		{
			holder.imgcall.setImageBitmap(m);
			holder.txtname.setTextColor(Color.RED);
		}
		else if(notif.equals("r"))
		{
			holder.imgcall.setImageBitmap(r);
		}
		else if(notif.equals("d"))
		{
			holder.imgcall.setImageBitmap(d);
		}

		String nm = chats.get(position).get("name").toString();

		holder.txtname.setText(nm);
		holder.txtnum.setText((String) chats.get(position).get("number"));
		holder.txttime.setText((String) chats.get(position).get("time"));

		return convertView;
	}

	class ViewHolder {
		TextView txttype;
		TextView txtname;
		TextView txtnum;
		TextView txtduration;
		TextView realtime;
		TextView txtcount;
		TextView txttime;
		ImageButton imgbtn;
		ImageView imgcall;
	}

	/**
	 * Clears flag first so that an earlier match does not carry over, then re-reads the preference
	 * on every call and splits it on commas. Matching is by whole element: with "100,200", the
	 * number "200" gives 1 and "20" gives 0. With no preference stored, the default list is just
	 * "0".
	 */
	public int getsiptype(String rnumber){
		flag=0;
		sip_number_pref=PreferenceManager
				.getDefaultSharedPreferences(context).getString("siparray",
						"0");

		String[] sip=sip_number_pref.split(",");

		if (Arrays.asList(sip).contains(rnumber) 
				) {

			flag=1; 
		}
		return flag;
	}

}
