package org.talvimex.galaxy.galaxy;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.talvimex.galaxy.R;

/**
 * Binds chat messages to chatlistadapter rows. Each row has a sender side and a receiver side,
 * each with its own date. A flag of "s" shows the sender side and hides the other; any other flag
 * does the reverse. Message text passes through getSmiledText, which lays image spans over
 * emoticon codes using the static code-to-drawable map. The Verdana asset font is set on both text
 * views once, when a row is inflated.
 */
public class Chatlistadapter extends BaseAdapter  {

	/**
	 * Shared by every instance and filled once when the class loads. Several codes share a
	 * drawable, for example ":D" and ":-D".
	 */
	private static final HashMap<String,Integer> emoticons= new HashMap<String, Integer>();
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> rows;
	public Context ctx;
	/**
	 * getView overwrites this field on every call, so it only refers to the row bound most
	 * recently.
	 */
	public ViewHolder holder;
	/**
	 * strtest and str hold the message and flag of the row bound most recently.
	 */
	public String strtest="", str="";
	
	// Emoticon codes mapped to their drawables

	static{

		emoticons.put(":)",R.drawable.j1);
		emoticons.put(":D",R.drawable.j2);
		emoticons.put(":(",R.drawable.j3);
		emoticons.put(";)",R.drawable.j4);
		emoticons.put(":P",R.drawable.j5);
		emoticons.put("=-O",R.drawable.j6);	
		emoticons.put(":-/",R.drawable.j7);
		emoticons.put(":-*",R.drawable.j8);
		emoticons.put(":O",R.drawable.j9);
		emoticons.put("B-)",R.drawable.j10);
		emoticons.put("</3",R.drawable.j11);
		emoticons.put(":-!",R.drawable.j12);
		emoticons.put(":-X",R.drawable.j13);
		emoticons.put("O:-)",R.drawable.j14);
		emoticons.put(":'(",R.drawable.j15);
		emoticons.put("<3",R.drawable.j16);
		emoticons.put("o_O",R.drawable.j17);
		emoticons.put(":yes:",R.drawable.j18);
		emoticons.put(":-|",R.drawable.j19);
		emoticons.put("X-(",R.drawable.j20);
		emoticons.put(":-D",R.drawable.j2);
		emoticons.put(":-(",R.drawable.j3);
		emoticons.put(";-)",R.drawable.j4);
		emoticons.put(":-P",R.drawable.j5);
		emoticons.put(":|",R.drawable.j19);

	}

	public Chatlistadapter(ArrayList<HashMap<String, Object>> rows, Context context) {
		ctx=context;
		this.rows = rows;

		mInflater = LayoutInflater.from(context);

	}

	public int getCount() {
		return rows.size();
	}

	public Object getItem(int position) {
		return rows.get(position);
	}

	public long getItemId(int position) {
		// Returns 0 for every row, so ids do not tell rows apart.
		return 0;

	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		/**
		 * Recycle ViewHolder's items
		 * 
		 */
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.chatlistadapter, null);
			holder = new ViewHolder();

			holder.senderText = (TextView) convertView.findViewById(R.id.txtsender);

			holder.receiverText = (TextView) convertView.findViewById(R.id.txtreciver);
			holder.sdt = (TextView) convertView.findViewById(R.id.txtsenderdt);
			holder.rdt = (TextView) convertView.findViewById(R.id.txtreciverdt);
			// The font is loaded at inflation only, not on every bind, so recycled rows keep it.
			Typeface tf=Typeface.createFromAsset(
					ctx.getAssets(), "fonts/verdana.ttf");
			holder.senderText.setTypeface(tf);
			Typeface tf1=Typeface.createFromAsset(
					ctx.getAssets(), "fonts/verdana.ttf");
			holder.receiverText.setTypeface(tf1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		/**
		 * Set the data: sent messages ("s") show on the sender side,
		 * all others on the receiver side.
		 */
		strtest= (String) rows.get(position).get("msg");
		// toString() throws if the map has no "flag" entry.
		str=rows.get(position).get("flag").toString();
		if(str.equals("s")){

			holder.senderText.setVisibility(View.VISIBLE);
			holder.sdt.setVisibility(View.VISIBLE);
			holder.sdt.setText(rows.get(position).get("date").toString());
			holder.senderText.setText(getSmiledText(ctx, strtest));
			holder.receiverText.setVisibility(View.GONE);
			holder.rdt.setVisibility(View.GONE);

		}
		else
		{
			// Every visibility is set in both branches, so a recycled row never keeps the other
			// side visible.
			holder.senderText.setVisibility(View.GONE);
			holder.sdt.setVisibility(View.GONE);
			holder.rdt.setText(rows.get(position).get("date").toString());
			holder.receiverText.setText(getSmiledText(ctx, strtest));
			holder.receiverText.setVisibility(View.VISIBLE);
			holder.rdt.setVisibility(View.VISIBLE);

		}

		return convertView;
	}

	class ViewHolder {
		TextView rdt, sdt;
		TextView senderText;
		TextView receiverText;

	}

	/*for displaying emoticons*/
	public static Spannable getSmiledText(final Context context, final String text) {

		// The builder starts with exactly the text, so offsets found in the text line up with the
		// builder's offsets.
		final SpannableStringBuilder spannable = new SpannableStringBuilder();
		spannable.append(text);

		int ind;

		// HashMap iteration order is unspecified, so the order in which spans are added is not
		// fixed.
		for (final Map.Entry<String, Integer> check : emoticons.entrySet()) {
			// Example: for "hi :) :)" and ":)", the first hit is at 3 and gives span 3..5; the
			// search from 4 finds 6 and gives 6..8; the next search returns -1.
			ind = text.indexOf(check.getKey());

			while (ind >= 0) {
				spannable.setSpan( new ImageSpan(context, check.getValue()), ind, ind + check.getKey().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				// Re-check starting just after the last match
				ind = text.indexOf(check.getKey(), ind + 1 );
			}
		}

		return spannable;

	}
}
