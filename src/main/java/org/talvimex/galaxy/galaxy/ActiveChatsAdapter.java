/*
 * Binds a list of chat maps to rows of the active_chats layout, reusing each row's ViewHolder when
 * a view is recycled. Each row shows the name, number and time, the sip user in parentheses, and
 * an unread count that is hidden when it is "0". It also shows a profile image that ImageLoader
 * fetches from a URL built from the server preference and the row's number. The server value is
 * read once in the constructor, so a changed setting only applies to a new adapter.
 */
package org.talvimex.galaxy.galaxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.talvimex.galaxy.R;

public class ActiveChatsAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	/**
	 * Held as given; count and items read this list directly, so the caller's later changes show
	 * on the next redraw.
	 */
	private ArrayList<HashMap<String, Object>> chats;
	public Context ctx;
	public int getflag;
	public ViewHolder holder;
	public ListView listv;
	public ImageView image;
	public Bitmap icon;
	public ImageLoader imageLoader;
	/**
	 * str holds the number of the row bound most recently; server_ip is set once in the
	 * constructor.
	 */
	public String str="",server_ip="";

	@Override
	public int getItemViewType(int position) { 
		return 0;
	}


	public ActiveChatsAdapter(  ArrayList<HashMap<String, Object>> chat, 
			Context context,  int setflag, ListView list_active_chats) {
		ctx = context;
		getflag = setflag;
		listv=list_active_chats;
		chats = chat;
		mInflater = LayoutInflater.from(context);
		server_ip=PreferenceManager.getDefaultSharedPreferences(ctx).getString("server", "203.0.113.10");
		imageLoader=new ImageLoader(context.getApplicationContext());
		icon=BitmapFactory.decodeResource(context.getResources(), R.drawable.circlegrey);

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
	public View getView(int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.active_chats, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.active_chats_name);
			holder.numberText = (TextView) convertView.findViewById(R.id.active_chats_number);
			holder.sipUser = (TextView) convertView.findViewById(R.id.active_sip_number);
			holder.timeText = (TextView) convertView.findViewById(R.id.time);
			holder.messageCountText=(TextView)convertView.findViewById(R.id.ofmsg);
			holder.flag = (TextView) convertView.findViewById(R.id.txt_msgNotif);
			// Hidden once when a row is inflated; getView does not change it again.
			holder.flag.setVisibility(View.GONE);
			image=(ImageView) convertView.findViewById(R.id.active_chats_image);
			holder.image = image;

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Load into the image view of the row being bound, not the last inflated one
		image = holder.image;

		// toString() throws a NullPointerException if the map has no "name" entry.
		String name = chats.get(position).get("name").toString();
		holder.nameText.setText(name);
		holder.numberText.setText((String) chats.get(position).get("number"));
		holder.timeText.setText((String) chats.get(position).get("time"));
		str=holder.numberText.getText().toString();

		imageLoader.DisplayImage("http://"+server_ip+"/sip_chat_api/profile_images/"+str+".jpeg", image);

		// Both branches set visibility, because a recycled row may still carry the previous row's
		// state; "0" hides the badge and "3" shows "3".
		if(chats.get(position).get("msg").toString().equals("0"))
		{
			holder.messageCountText.setVisibility(View.GONE);
		}
		else
		{	
			holder.messageCountText.setVisibility(View.VISIBLE);
			holder.messageCountText.setText((String) chats.get(position).get("msg"));
		}

		// String concatenation turns a missing entry into "(null)" rather than throwing.
		holder.sipUser.setText("(" + chats.get(position).get("sip_user") + ")");

		return convertView;

	}

	class ViewHolder {
		TextView nameText;
		TextView numberText;
		TextView timeText;
		TextView messageCountText;
		TextView sipUser;
		TextView flag;
		ImageView image;
	}



}
