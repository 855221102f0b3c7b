/*
 * Backs the call records list with a JSON array of record objects, one row per element. Each
 * record's keys are taken from cdrs.fields by index. A row view is inflated once, and its child
 * views are cached in a ViewHolder stored as the view's tag, so recycled rows skip the lookups.
 * The start value is split into date and time, the caller id is reduced to its quoted name,
 * seconds become minutes and seconds, and the disposition chooses the row icon.
 */
package org.talvimex.galaxy.galaxy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.talvimex.galaxy.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class cdrsAdapter extends BaseAdapter {
    
	/**
	 * Placed in front of each debit amount.
	 */
	private static final String POUND = "\u00a3";
	
    private LayoutInflater mInflater;
    private static final String ORIG_CALCEL = "ORIGINATOR_CANCEL";
    private static final String MISSED_CALL = "MISSED_CALL";
    private static final String OUTGOING_CALL = "OUTGOING_CALL";
    private static final String INCOMING_CALL = "INCOMING_CALL";
    private JSONArray jsonMainNode;
    Context context;
    
    public cdrsAdapter(Context context, JSONArray _jsonMainNode) {
        mInflater = LayoutInflater.from(context);
        this.jsonMainNode = _jsonMainNode;
        this.context = context;
    }

    public int getCount() {
        // The row count is the array length, so the array passed in must not be null.
        return jsonMainNode.length();
    }

    /**
     * Rows are built from the array by position, so no item object or stable id is offered.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means nothing can be recycled, so the row is inflated and its child
        // views are looked up once and kept in the tag.
        if (convertView == null) {
        	
            convertView = mInflater.inflate(R.layout.cdrs_row_item, null);
            holder = new ViewHolder();

            holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
            holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
            holder.txtCallerId = (TextView) convertView.findViewById(R.id.txtCallerId);
            holder.txtDestination = (TextView) convertView.findViewById(R.id.txtDestination);
            holder.txtDuration = (TextView) convertView.findViewById(R.id.txtDuration);
            holder.txtDebit = (TextView) convertView.findViewById(R.id.txtDebit);
            holder.txtDisposition = (TextView) convertView.findViewById(R.id.txtDisposition);
            holder.txtCallType = (TextView) convertView.findViewById(R.id.txtCallType);
            holder.ivDisposition = (ImageView) convertView.findViewById(R.id.ivDisposition);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
        	// A record missing a key throws JSONException, which is logged. Views not yet filled
        	// for that row keep what a recycled view showed before, or blank text if freshly
        	// inflated.
        	JSONObject jsonChildNode = jsonMainNode.getJSONObject(position);

            // Populate views
             String date_array[]=jsonChildNode.getString(cdrs.fields[0]).split(" ");
             
             String _date=date_array[0];
             String _time=date_array[1];
             holder.txtDate.setText(_date);
             holder.txtTime.setText(_time);
             String call_id = jsonChildNode.getString(cdrs.fields[1]);
             // name part of a caller id like "Name" <number>; a plain number shows as it is
             String call_id_org = call_id.indexOf("<") < 0 ? call_id
                     : call_id.substring((call_id.indexOf("\"")+1), (call_id.indexOf("<")-2));
             holder.txtCallerId.setText(call_id_org);
             holder.txtDestination.setText(jsonChildNode.getString(cdrs.fields[2]));
                // Duration arrives as whole seconds in a string: 125 gives 2 minutes 5 secs. A
                // non-numeric value throws NumberFormatException, which is not caught here.
                int secs = Integer.parseInt(jsonChildNode.getString(cdrs.fields[3]));
             int min = secs / 60;
             int sec = secs % 60;
             holder.txtDuration.setText(min+" minutes "+sec+" secs");
             holder.txtDebit.setText(POUND+jsonChildNode.getString(cdrs.fields[4]));
             
             // Compared case-sensitively. Any value other than the three listed, ORIGINATOR_CANCEL
             // included, gets the outgoing icon.
             String dispo = jsonChildNode.getString(cdrs.fields[5]);
             if(dispo.equals(INCOMING_CALL)){
            	    holder.ivDisposition.setImageResource(R.drawable.ic_incomming_call);
             }else if(dispo.equals(OUTGOING_CALL)){
            	 holder.ivDisposition.setImageResource(R.drawable.ic_originator);
             }else if(dispo.equals(MISSED_CALL)){
            	 holder.ivDisposition.setImageResource(R.drawable.ic_misscall);
             }else{
            	 holder.ivDisposition.setImageResource(R.drawable.ic_originator);
             }
             
             holder.txtDisposition.setText(dispo);
             holder.txtCallType.setText(jsonChildNode.getString(cdrs.fields[6]));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    class ViewHolder {
    	TextView txtTime;
        TextView txtDate;
        TextView txtCallerId;
        TextView txtDestination;
        TextView txtDuration;
        TextView txtDebit;
        TextView txtDisposition;
        TextView txtCallType;
        ImageView ivDisposition;
    }
}
