/*
 * Lists the stored contacts whose numbers appear in the "siparray" preference, so the user can
 * pick one and open XMPPClient in compose mode. onCreate fills the header with name and balance,
 * then starts Background_sipcontacts. Its onPreExecute shows a progress dialog and reads the
 * comma-separated number and sip-user preferences. doInBackground queries the contact table named
 * by a preference. onPostExecute matches each contact number against the list, removes duplicates
 * and installs a myListAdapter whose positions the click listener reads from msg_arraylist. The
 * cursor and both preference strings are shared fields that pass between these steps.
 */
package org.talvimex.galaxy.galaxy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.talvimex.galaxy.R;

public class Compose_msg extends Activity {
	int j = 0;
	private ListView listview;
	private ArrayList<HashMap<String, Object>> msg_arraylist;
	Context ctx;
	public HashMap<String, Object> hm;
	
	public TextView username, credit;
	public String user_alias = "",sms_name,sms_number;
	
	public int totalcontact=0;
	public ProgressDialog progressDialog;
	String sip_number_pref="", sip_user_pref="";
	public String phone_no = "",uname="",balance="";
	public Cursor cursor;
	public DatabaseHelper dbhelp;
	myListAdapter adapter;
	String Fname,ubal;
	/**
	 * Each row map keeps the contact's name under CONTACTKEY and the phone number under NUMBERKEY;
	 * the click listener reads them back with the same keys.
	 */
	private static final String CONTACTKEY = "contactno";
	public static final String SIP_USER="sip_user";
	private static final String NUMBERKEY = "duration";
	public static final String TAG = "Compose_msg";
	private static final String WIZARD_PREF_NAME = "Register Preference" ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		ctx = this;

		setContentView(R.layout.compose_msg);
		
		credit = (TextView) findViewById(R.id.textViewBalance);
		username=(TextView)findViewById(R.id.txtviewuname);
		uname=PreferenceManager.getDefaultSharedPreferences(
				ctx).getString("fname",
						"");
		balance=PreferenceManager.getDefaultSharedPreferences(
				ctx).getString("credit",
						"0.00");
		
		// Must run before the header is set, since it fills Fname and ubal; an empty stored
		// balance shows just "€".
		getNameAndBal();

		username.setText(Fname);
		String euro="\u20ac";
		credit.setText(euro+ubal);
		
		listview = (ListView) findViewById(R.id.list_compose_msg);

		listview.setDivider(null);
		listview.setDivider(getResources().getDrawable(R.color.grey_value));
		listview.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listview.setFastScrollEnabled(true);
		listview.setScrollingCacheEnabled(true);
		listview.setDividerHeight(2);
		listview.setFooterDividersEnabled(true);
		msg_arraylist = new ArrayList<HashMap<String, Object>>();
		dbhelp=new DatabaseHelper(ctx);


		// The list has no adapter until onPostExecute runs, so no item clicks arrive before then.
		new Background_sipcontacts().execute();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// onPostExecute replaces msg_arraylist with the same list it hands to the adapter,
				// so arg2 indexes the row that was shown.
				HashMap<String, Object> hm1 = msg_arraylist.get(arg2);
				sms_name= (String)hm1.get(CONTACTKEY);
				sms_number=(String)hm1.get(NUMBERKEY);
				String sms_sip_user=(String)hm1.get(SIP_USER);
				final Intent inviteScreen = new Intent(
						Compose_msg.this,XMPPClient.class);
				Bundle b=new Bundle();
				b.putString("name", sms_name);
				b.putString("number", sms_number);
				b.putString("flag", "compose");
				b.putString(SIP_USER, sms_sip_user);
				inviteScreen.putExtras(b);
				startActivity(inviteScreen);
			}

		});

	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.hold,R.anim.push_out_to_left);
		super.onPause();
	}	
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Closes this screen on return from a stopped state when the "ofmessage" preference is
		// "1".
		if(PreferenceManager.getDefaultSharedPreferences(ctx).
				getString("ofmessage", "0").equals("1"))
		{
			finish();
		}
	}

	public class Background_sipcontacts extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(ctx, getString(R.string.please_wait),getString(R.string.retrieving), true);
			progressDialog.setCancelable(true);
			// Read on the UI thread before the background query; the default "0" has length 1 and
			// leads to the no-contacts toast.
			sip_number_pref = PreferenceManager.getDefaultSharedPreferences(ctx).getString("siparray", "0");
			sip_user_pref=PreferenceManager.getDefaultSharedPreferences(ctx).getString("sipuserarray", "0");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {	

			String dynamic_table=PreferenceManager.getDefaultSharedPreferences(ctx).getString("dynamic table name", "allcontact");
			// The cursor is kept in a field for onPostExecute; rows are ordered by name, ignoring
			// case.
			cursor	=  dbhelp.fetchcalllog("select contact_name,contact_num from '"+dynamic_table+"' order by UPPER(contact_name)");		

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Any value of one character or less, including the default "0", is treated as having
			// no sip contacts.
			if(sip_number_pref.length()>1){
				
				// A trailing comma is dropped, so "100,200," becomes "100,200".
				if(sip_number_pref.endsWith(",")){
					sip_number_pref=sip_number_pref.substring(0, sip_number_pref.length()-1);
				}
				if(sip_user_pref.endsWith(","))
				{
					sip_user_pref=sip_user_pref.substring(0, sip_user_pref.length()-1);
				}
				
				String[] separated =null,sip_user=null;
				// Without a comma, both arrays stay null and the single-value branch below is used
				// instead.
				if( sip_number_pref.contains(",")){
					separated =sip_number_pref.split(",");
					sip_user=sip_user_pref.split(",");

				}
						msg_arraylist.clear();
						while (cursor.moveToNext()) {
							String name= cursor.getString(0);
							String phoneNumber=cursor.getString(1);
							//search the stored contacts
							if(!phoneNumber.replaceAll("\\D", "").equals("")){

								if( sip_number_pref.contains(",")){
									// Pairs each index j whose number matches with sip_user[j].
									// For example, separated {"100","200"} and sip_user
									// {"u1","u2"} give number "200" the sip user "u2". sip_user
									// needs at least as many entries as separated.
									for(int j=0;j<separated.length;j++){

										if (Arrays.asList(separated).contains(phoneNumber)) {
											if (separated[j].equals(phoneNumber)) {
												hm = new HashMap<String, Object>();
												hm.put(CONTACTKEY, name);
												hm.put(NUMBERKEY, phoneNumber);

												hm.put(SIP_USER, sip_user[j]);
												msg_arraylist.add(hm);
												
												Log.d("sip_user", sip_user[j]);
											}

										}
									}
								}
								else{

									// With one stored number, the whole preference must equal the
									// contact number, and the whole sip-user preference becomes
									// the row's sip user.
									if (Arrays.asList(new String[] {sip_number_pref}).contains(phoneNumber)) {

										hm = new HashMap<String, Object>();
										hm.put(CONTACTKEY, name);
										hm.put(NUMBERKEY, phoneNumber);
										hm.put(SIP_USER, sip_user_pref);
										msg_arraylist.add(hm);
									}
									
								}
							}

						}}
					else{
						//user has no sip contacts
						Toast.makeText(Compose_msg.this,getString(R.string.no_sip_contacts),
								   Toast.LENGTH_SHORT  ).show();
						
					}
					// Runs in both branches; the dialog can already be closed because it is
					// cancelable.
					cursor.close();
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// HashMap equality compares contents, so rows with the same name, number and
					// sip user collapse to the first, keeping their order.
					Set<HashMap<String, Object>> a=new LinkedHashSet<HashMap<String, Object>>(msg_arraylist);
					msg_arraylist=new ArrayList<HashMap<String, Object>>(a);

					adapter = new myListAdapter(msg_arraylist, ctx,"GALAXY");
					listview.setAdapter(adapter);
					listview.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

					super.onPostExecute(result);
			}
	}
	
	/**
	 * Reads "Fullname" and "Balance" from the private "Register Preference" file, defaulting to
	 * empty strings.
	 */
	private void getNameAndBal(){
		SharedPreferences sh_pref_bal = getSharedPreferences(WIZARD_PREF_NAME, MODE_PRIVATE);
		Fname = sh_pref_bal.getString("Fullname", "");
		ubal = sh_pref_bal.getString("Balance", "");

	}
}
