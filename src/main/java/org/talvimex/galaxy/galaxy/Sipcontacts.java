/*
 * Shows the device contacts whose numbers the server reports as SIP users, and lets the user add,
 * edit, delete, call or message them. RefreshContact copies the device phone book into a fresh
 * local table, posts the normalized numbers to the server, stores the returned parallel lists of
 * numbers and SIP users in the "siparray" and "sipuserarray" preferences, and then starts
 * Background_sipcontacts. Background_sipcontacts fetches those lists itself only when the stored
 * number list holds at most one digit, reads the local table named by the "dynamic table name"
 * preference, and fills contactRows with the rows whose number is in the list. A row click copies
 * that row into the del* fields, which the edit, delete and call actions read later. Calls go
 * through the bound ISipService, which is null until onServiceConnected runs.
 */
package org.talvimex.galaxy.galaxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.talvimex.galaxy.R;
import org.talvimex.galaxy.api.GlobalClass;
import org.talvimex.galaxy.api.ISipService;
import org.talvimex.galaxy.api.SipProfile;
import org.talvimex.galaxy.plugins.telephony.CallHandler;
import org.talvimex.galaxy.utils.CallHandlerPlugin;
import org.talvimex.galaxy.utils.DialingFeedback;
import org.talvimex.galaxy.widgets.DialerCallBar;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a child of a parent activity: ctx comes from getParent() and is used for dialogs, the
 * DatabaseHelper and preference reads. Of the DialerCallBar.OnDialActionListener methods, only
 * placeCall does any work here.
 */
public class Sipcontacts extends Activity implements DialerCallBar.OnDialActionListener {

	public static final int FIRST_MENU_ID = Menu.FIRST;
	
	/**
	 * Built on ctx in onCreate; every local contact-table query and SQL statement in this class
	 * goes through it.
	 */
	public DatabaseHelper dbhelp;
	private ListView listview;

	public Long id;
	public static final int NEW_CONTACT = Menu.FIRST+1;
	public static final int REFRESH = Menu.FIRST+22;
	public PhoneNumberUtil phoneUtil;
	public ContentResolver mContentResolver;

	public static final String TAG = "sipcontact";
	public SharedPreferences.Editor edit;
	/**
	 * cursor is set in Background_sipcontacts.doInBackground to the rows of the current local
	 * table and is read in its onPostExecute on the UI thread.
	 */
	public Cursor cursor,getcontact;
	public ProgressDialog progressDialog;
	public TextView sipType;

	int j = 0;
	String fav_star = "";

	/**
	 * Each row map in contactRows holds the name under CONTACTKEY, the phone number under
	 * NUMBERKEY and the SIP user under SIP_USER.
	 */
	public HashMap<String, Object> hm;
	public String sms_name,sms_number;
	/**
	 * Comma-separated SIP users, mirrored in the "sipuserarray" preference, in the same order as
	 * the numbers in sip_number_pref.
	 */
	String sip_user_pref = "";
	
	public ImageView no_contacts;
	public int totalcontact = 0;
	public int favflag = 0;
	
	public int setflag = 0;
	public int flag = 0;
	
	public String contactNo = "";
	/**
	 * Assigned again in onCreate, because this initializer runs during construction, before the
	 * activity is attached.
	 */
	public Context ctx = getParent();

	String responseText ="";
	/**
	 * Set from the tapped row by the item click listener and read later by the dialog callbacks
	 * and placeCallWithOption, so they describe the last row tapped.
	 */
	public String delnumber = "",delSipNumber = "",delname = "";
	ProgressDialog pdialog;
	/**
	 * getname and getnum hold the dialog text when OK is pressed in the add or edit dialog.
	 * titleset is the dialog title from get_title.
	 */
	public String getname = "",getnum = "",titleset = "";
	private AlertDialog missingVoicemailDialog;
	public String sip_number_digits = "";

	ImageView imageView;
	
	private static final String THIS_FILE = "SipContact";
	private static final String CONTACTKEY = "contactno";
	private static final String NUMBERKEY = "duration";
	public static final String SIP_USER = "sip_user";
	private ISipService service;
	myListAdapter adapter;
	private DialingFeedback dialFeedback;
	/**
	 * Backs the list adapter. Background_sipcontacts replaces it with a deduplicated copy, and the
	 * delete action removes from it by position.
	 */
	private ArrayList<HashMap<String, Object>> contactRows;
	TabHost tabHost;
	String username;

	public String names = "";
	public String sip_label = "Nova-Call";
	public String not_sip_label = "";
	int i = 0;
	public String user_alias = "";
	InputStream is = null;
	String result = "";
	/**
	 * Comma-separated digit-only numbers that have a SIP user, mirrored in the "siparray"
	 * preference. A value of length 1 or less, such as the default "0", means there are none.
	 */
	String sip_number_pref = "";
	public String strflag = "";
	/**
	 * strcode is the region passed to PhoneNumberUtil.parse, and intcode the dialing digits
	 * prefixed to numbers that lack them. Both come from the country_code table in onResume and
	 * stay "0" until then.
	 */
	public String strcode = "0";
	public String intcode = "0";
	/**
	 * Number of leading digits of a number that RefreshContact compares with intcode.
	 */
	public int code_length = 0;
	public boolean isValid = false;
	public Phonenumber.PhoneNumber number = null;
	public int backgroung_flag = 0;
	public String sipdata = "";
	public String service_start = "";
	public int already_run = 0;
	/**
	 * Name of the local table that holds the copied phone book, kept in the "dynamic table name"
	 * preference with "allcontact" as the default. RefreshContact switches it to a new
	 * allcontact_<n> table.
	 */
	public String dynamic_table = "";
	public Boolean bool_flag = true;
	public String server_ip = "";
	/**
	 * Digits of the starred contacts' numbers, comma-separated, built in RefreshContact to set
	 * each row's fav column.
	 */
	public String fcontact = "";
	/**
	 * Name of the table RefreshContact is filling, for example allcontact_12345. contact holds its
	 * CREATE TABLE statement.
	 */
	public String gen = "";
	public String contact = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Must run before setContentView, because window features can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		ctx = getParent();
		Log.v(TAG, "oncreate");
		setContentView(R.layout.sipcontacts);
		
		// Bound through the application context, the same context onDestroy unbinds with. The
		// binder is usable only after onServiceConnected sets service.
		Intent service = new Intent("org.talvimex.galaxy.service.SipService");
		service.setPackage(getPackageName());
		getApplicationContext().bindService(service, connection,  Context.BIND_AUTO_CREATE);

		if (dialFeedback == null) {
			dialFeedback = new DialingFeedback(this, false);
		}
		
		listview = (ListView) findViewById(R.id.siplistview);
		listview.setDivider(getResources().getDrawable(R.color.grey_value));
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listview.setFastScrollEnabled(true);
		listview.setScrollingCacheEnabled(true);
		listview.setDividerHeight(2);
		no_contacts = (ImageView) findViewById(R.id.imgbtn_no_contact);
		// Uses ctx, so the database helper is tied to the parent activity and not to this one.
		dbhelp = new DatabaseHelper(ctx);
		contactRows = new ArrayList<HashMap<String, Object>>();
		
		
		// Returning true consumes the long press, so a long press never opens the action dialog
		// below.
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				return true;
			}

		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, final int pos,
					long rowId) {
				// The row's name, number and SIP user are copied into the del* fields here. The
				// delete, edit, call and message actions below all read these fields, not the row.
				final HashMap<String, Object> hm1 = contactRows
						.get(pos);
				sms_name = (String) hm1.get(CONTACTKEY);
				sms_number = (String) hm1.get(NUMBERKEY);
				delSipNumber = (String) hm1.get(SIP_USER);
				final HashMap<String, Object> hm = contactRows
						.get(pos);
				delnumber = (String) hm.get(NUMBERKEY);
				delname = (String) hm.get(CONTACTKEY);
				delSipNumber = (String) hm.get(SIP_USER);
				titleset = get_title(delnumber, delname);

				 // Items are matched by their text in onClick, so this order only affects display.
				 // The message item is added only when chat is enabled, and the final else branch
				 // handles it.
				 List<String> listItems = new ArrayList<String>();

				    listItems.add(getString(R.string.edit));
				    listItems.add(getString(R.string.delete));
				    listItems.add(getString(R.string.call_contact));
				    GlobalClass gc = GlobalClass.getInstance();
				    if(gc.getIsChatEnable())
				    	listItems.add(getString(R.string.send_message));
				// convert to simple array
				final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setIcon(R.drawable.im);
				builder.setTitle(titleset);
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int item) {
				        String selecteditem = (String) items[item];
				        if(selecteditem.equals(getString(R.string.delete)))
				        	{
				        	 AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
				    		   alert.setIcon(R.drawable.im);
				    		   alert.setTitle(titleset);
				    		   alert.setMessage(R.string.warning_delete);
				    		   alert.setPositiveButton(R.string.ok,
				    		     new DialogInterface.OnClickListener() {
				    		      @Override
				    		      public void onClick(DialogInterface dialog, int whichButton) {
				    		    	  // Deletes the device contact that PhoneLookup finds for the
				    		    	  // tapped number. A failing batch returns before the local
				    		    	  // table, the preference or the list change, so they stay as
				    		    	  // they were.
				    		    	  Long id = getID(delnumber);
				    		    			  String strid = String.valueOf(id);
				    		    			    final String[] args = {strid};
				    		    			    ArrayList< ContentProviderOperation> ops = new ArrayList < ContentProviderOperation > ();							     
				    		    			    ops.add(ContentProviderOperation.newDelete(
				    		    			    ContactsContract.RawContacts.CONTENT_URI).
				    		    			    withSelection(ContactsContract.RawContacts.CONTACT_ID+"=?", args).build());
				    		    			    ops.add(ContentProviderOperation.newDelete(
				    		    			    ContactsContract.RawContacts.CONTENT_URI).
				    		    			    withSelection(ContactsContract.Data.CONTACT_ID+"=?", args).build());

				    		    			    try 
				    		    			    {
				    		    			    getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				    		    			    }
				    		    				catch (RemoteException e) 
				    		    			    {
				    		    			    e.printStackTrace();
				    		    			    return;
				    		    			    }
				    		    			    catch (OperationApplicationException e) 
				    		    			    {
				    		    			    e.printStackTrace();
				    		    			    return;
				    		    			    }

				    		    	  // Falls back to the "allcontact" name when no refresh has
				    		    	  // stored another. Quotes in the number are doubled for the
				    		    	  // SQL literal.
				    		    	  String dynamic_table = PreferenceManager.getDefaultSharedPreferences(ctx).getString("dynamic table name", "allcontact");
				    	        	  dbhelp.updatedata("DELETE from '"+dynamic_table+"' where contact_num='"+delnumber.replace("'", "''")+"'");
				    		    	  // The number goes as a whole entry; its place stays empty, so
				    		    	  // the entries keep their positions in "sipuserarray". For
				    		    	  // example, removing "111" from "111,222" gives ",222".
				    		    	  sip_number_pref = (","+sip_number_pref+",").replace(","+delnumber+",", ",,");
				    		    	  sip_number_pref = sip_number_pref.substring(1, sip_number_pref.length() - 1);
				    		    		
					      			   	 // Only "siparray" is rewritten here, while "sipuserarray"
					      			   	 // keeps all its entries. That is why the deleted number
					      			   	 // leaves an empty slot in the list.
					      			   	 edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
					      			   	 edit.putString("siparray",sip_number_pref);
					      			   	 edit.commit();
					      				edit.apply();
					      			// pos is the position captured when the dialog opened. It
					      			// must still match contactRows when OK is pressed.
					      			contactRows.remove(pos);
									adapter.notifyDataSetChanged();
									if (adapter.getCount() < 1)
										nodata();
				    		       }
				    		  });

				    		     alert.setNegativeButton(R.string.cancel,
				    		       new DialogInterface.OnClickListener() {
				    		         @Override
				    		         public void onClick(DialogInterface dialog, int whichButton) {
				    		         }
				    		       });
				    		   alert.show();
				        	}
				        else if(selecteditem.equals(getString(R.string.edit)))
				        	{
				        	
					    	 // id is the device contact id for the tapped number and scopes every
					    	 // update in the batch below.
					    	 id = getID(delnumber);
						        
						        LayoutInflater li = LayoutInflater.from(ctx);
						        View promptsView = li.inflate(R.layout.dialogpopup, null);
						        
				    				AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
									   alert.setIcon(R.drawable.im);
									   alert.setView(promptsView);
									  	alert.setTitle(titleset);
									  	
									final EditText inputname = (EditText) promptsView.findViewById(R.id.txtname);
									final EditText inputnum = (EditText) promptsView.findViewById(R.id.txtnum);
									
									inputname.setText(delname);
									inputnum.setText(delnumber);
									
									  alert.setPositiveButton(R.string.ok,
									    		     new DialogInterface.OnClickListener() {
									    		      @Override
									    		      public void onClick(DialogInterface dialog, int whichButton) {
									    		    	
									    		    	  getname = inputname.getText().toString();
									    		    	  getnum = inputnum.getText().toString();
									    		    	  
									    		    	  // Rejects an empty name, the placeholder "Unknown"
									    		    	  // that RefreshContact gives nameless contacts, an
									    		    	  // empty number and "0", showing a toast instead.
									    		    	  if(!getname.equals("") && !getname.equals("Unknown") && !getnum.equals("") && !getnum.equals("0"))
									    		    	  {
									    		    		  // Types other than home, mobile and work, including 0
									    		    		  // for a number not found, fall back to mobile. The update
									    		    		  // only changes a phone row of that type on this
									    		    		  // contact.
									    		    		  int contact_type = gettype(delnumber);
									    		    String selectPhoneNumber = "contact_id=? AND mimetype='"+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND "
									    		                    + ContactsContract.CommonDataKinds.Phone.TYPE + "=?";
									    		    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
									    		    
									    		    // Clears the account type and account name on every
									    		    // raw contact of this contact.
									    		    ops.add(ContentProviderOperation.newUpdate(
									    		            ContactsContract.RawContacts.CONTENT_URI)
									    		            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
									    		            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
									    		            .withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] {String.valueOf(id)})
									    		            .build());
									    		    // The name row is matched by contact id and the
									    		    // StructuredName mimetype. The new name goes into
									    		    // GIVEN_NAME and FAMILY_NAME is blanked.
									    		    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);

									    		    if (!getname.equals("")) {
									    		        builder.withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[] {String.valueOf(id), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
									    		        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "");
									    		        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, getname);
									    		        ops.add(builder.build());
									    		    }
									    	            
									    		    if (!getnum.equals(""))
									    		    {
									    		    	if(contact_type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
									    		    	{
									    		    		String[] args = {String.valueOf(id),String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_HOME)};
			                                                
									    		    		ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
									                                    .withSelection(selectPhoneNumber, args)
									                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,getnum)
									                                    .build());
									    		     		    	}
									    		    	else if(contact_type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
									    		    	{
									    		    		String[] args = {String.valueOf(id),String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)};
			                                                
									    		    		ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
									                                    .withSelection(selectPhoneNumber, args)
									                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,getnum)
									                                    .build());
									    		    	}
									    		    	else if(contact_type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
									    		    	{
									    		    		String[] args = {String.valueOf(id),String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK)};
			                                                
									    		    		ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
									                                    .withSelection(selectPhoneNumber, args)
									                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,getnum)
									                                    .build());
									    		     		    	}
									    		    	else
									    		    	{
									    		    		String[] args = {String.valueOf(id),String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)};
			                                                
									    		    		ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
									                                    .withSelection(selectPhoneNumber, args)
									                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,getnum)
									                                    .build());
									    		     		    	}
									    	               
									    		    }
									    		    
									    		    try {
									    		        getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
									    		        // Runs only after applyBatch succeeds. The local row
									    		        // is found by its old number, and getdata then
									    		        // reloads the list from the local table.
									    		        String dynamic_table = PreferenceManager.getDefaultSharedPreferences(ctx).getString("dynamic table name", "allcontact");
									    		        getname = getname.replace("'", "''");
									    		        dbhelp.updatedata("UPDATE '"+dynamic_table+"' SET contact_name='"+getname+"',contact_num='"+getnum.replace("'", "''")+"' where contact_num='"+delnumber.replace("'", "''")+"'");
									    		        getdata();
									    		    } catch (Exception e) {
									    		        e.printStackTrace();
									    		        Toast.makeText(ctx, "Exception: " + e.getMessage(), Toast.LENGTH_SHORT).show();
									    		    }
									    		      }
									    		      else
									    		    	  Toast.makeText(ctx, getString(R.string.enter_correct_name), Toast.LENGTH_LONG).show();
									    		      
									    		      }
									    		  });

									    		     alert.setNegativeButton(R.string.cancel,
									    		       new DialogInterface.OnClickListener() {
									    		         @Override
									    		         public void onClick(DialogInterface dialog, int whichButton) {
									    		         }
									    		       });
									    		   alert.show();
						        	}
					        	else if(selecteditem.equals(getString(R.string.call_contact)))
					        	{
					        		// placeCall reads delSipNumber, set by this same click, so the
					        		// call goes to the row's SIP user and not to its phone number.
					        		Log.d("call number", delnumber);
									 placeCall();
					        	}
					        	else
					        	{
					        		// Opens the chat screen for the row, passing flag "show" and
					        		// the SIP user along with the name and number.
					        		Intent i = new Intent(ctx, XMPPClient.class);
					        		Bundle b = new Bundle();
									b.putString("name",delname);
									b.putString("number",delnumber);
									b.putString("flag","show");
									b.putString(SIP_USER,delSipNumber);
									i.putExtras(b);
									startActivity(i);
					        	}
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();

			}
		});

	}
/**
 * Switches the screen to the empty state: a toast, the placeholder image shown and the list
 * hidden. The delete action calls it when the last row goes.
 */
public void nodata()
{
	Toast.makeText(Sipcontacts.this, getString(R.string.no_sip_buddies), Toast.LENGTH_SHORT).show();

	no_contacts.setVisibility(View.VISIBLE);
	listview.setVisibility(View.GONE);
}
	/**
	 * Rows with the placeholder name "Unknown" are titled by their number. The result is also
	 * stored in the titleset field.
	 */
	private String get_title(String number, String name) {
		if (name.equals("Unknown"))
			titleset = number;
		else
			titleset = name;

		return titleset;
	}

	/**
	 * Adds the add-contact and refresh items and returns the superclass result.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, NEW_CONTACT, 0, R.string.new_contact).setIcon(
				android.R.drawable.ic_menu_add);
		menu.add(0, REFRESH, 0, R.string.refresh_contact);
		return result;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = super.onOptionsItemSelected(item);

		// The add item opens newcontact and the refresh item starts RefreshContact. The value
		// returned is still the one from the superclass call.
		switch (item.getItemId()) {

		case NEW_CONTACT: {

			newcontact();
			break;
		}
		case REFRESH:
		{
			new RefreshContact().execute();
			break;
		}
			
		}

		return result;

	}
	
	/**
	 * Inserts a device contact from the dialog, then a matching row in the local table, then
	 * reloads the list.
	 */
	private void newcontact()
	{
			
		  	  LayoutInflater li = LayoutInflater.from(ctx);
		        View promptsView = li.inflate(R.layout.dialogpopup, null);
		        
		        
				AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
					   alert.setIcon(R.drawable.im);
					   alert.setView(promptsView);
					   alert.setTitle(R.string.new_contact);
					  	
					final EditText inputname = (EditText) promptsView.findViewById(R.id.txtname);
					final EditText inputnum = (EditText) promptsView.findViewById(R.id.txtnum);
					
					inputname.setHint(R.string.enter_your_name);
					inputnum.setHint(R.string.enter_your_no);
					
					  alert.setPositiveButton(R.string.ok,
					    		     new DialogInterface.OnClickListener() {
					    		      @Override
					    		      public void onClick(DialogInterface dialog, int whichButton) {
					    		    	
					    		    	  getname = inputname.getText().toString();
					    		    	  getnum = inputnum.getText().toString();
					    		    	  if(!getname.equals("") && !getname.equals("Unknown") && !getnum.equals("") && !getnum.equals("0"))
					    		    	  {
					    	        String DisplayName = getname;
					    	        String MobileNumber = getnum;
					    	       

					    	        ArrayList<ContentProviderOperation> ops = 
					    	        new ArrayList<ContentProviderOperation>();

					    	        // The raw contact has no account. The name and phone inserts
					    	        // below point at it through back reference 0, which is the
					    	        // index of this first operation in ops.
					    	        ops.add(ContentProviderOperation.newInsert(
					    	        ContactsContract.RawContacts.CONTENT_URI)
					    	                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
					    	                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
					    	                .build());

					    	        //------------------------------------------------------ Names
					    	        if (DisplayName != null) {
					    	            ops.add(ContentProviderOperation.newInsert(
					    	            ContactsContract.Data.CONTENT_URI)
					    	                    .withValueBackReference(
					    	                    ContactsContract.Data.RAW_CONTACT_ID, 0)
					    	                    .withValue(ContactsContract.Data.MIMETYPE,
					    	                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					    	                    .withValue(
					    	                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
					    	                    DisplayName).build());
					    	        }

					    	        //------------------------------------------------------ Mobile Number                     
					    	        if (MobileNumber != null) {
					    	            // The number is always stored with type TYPE_MOBILE.
					    	            ops.add(ContentProviderOperation.
					    	            newInsert(ContactsContract.Data.CONTENT_URI)
					    	                    .withValueBackReference(
					    	                    ContactsContract.Data.RAW_CONTACT_ID, 0)
					    	                    .withValue(ContactsContract.Data.MIMETYPE,
					    	                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					    	                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, MobileNumber)
					    	                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
					    	                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
					    	                    .build());
					    	        }
					    	       
					    	        // Asking the Contact provider to create a new contact                 
					    	        try {
					    	            // The local row gets only a name and number; its fav
					    	            // column is left unset. The row goes into whichever table
					    	            // the preference names at this moment.
					    	            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
					    	            String dynamic_table = PreferenceManager.getDefaultSharedPreferences(ctx).getString("dynamic table name", "allcontact");
				    	        		DisplayName = DisplayName.replace("'", "''");
				    	        		dbhelp.updatedata("INSERT into '"+dynamic_table+"'(contact_name,contact_num)Values('"+DisplayName+"','"+MobileNumber.replace("'", "''")+"')");
				    	        		getdata();
					    	        } catch (Exception e) {
					    	            e.printStackTrace();
					    	            Toast.makeText(ctx, "Exception: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					    	        }
					    	  }
						      else
						    	  Toast.makeText(ctx, getString(R.string.enter_correct_name), Toast.LENGTH_LONG).show();
					    	      }
					    		  });

					    		     alert.setNegativeButton(R.string.cancel,
					    		       new DialogInterface.OnClickListener() {
					    		         @Override
					    		         public void onClick(DialogInterface dialog, int whichButton) {
					    		         }
					    		       });
					    		   alert.show();
	}

	@Override
	public void onResume() 
	{
		Log.v("sip contact", "onresume");
		// Settings are read on every resume, so a changed server, user or table takes effect
		// without recreating the activity.
		server_ip = PreferenceManager.getDefaultSharedPreferences(ctx).getString("server","203.0.113.1");
		user_alias = PreferenceManager.getDefaultSharedPreferences(ctx).getString("username", "");
        service_start = PreferenceManager.getDefaultSharedPreferences(ctx).getString("check service start or not","0");
        // While the flag is still "0", no refresh has had a status "1" reply, so only the country
        // code is loaded and the list is not built. Otherwise the list loads in the background.
        if(service_start.equals("0"))
        {
        	// When country_code has several rows, the loop leaves the values of the last one.
        	Cursor cr = dbhelp.fetchcalllog("select strcode,intcode from country_code");
        	while(cr.moveToNext())
        	{
        		strcode = cr.getString(0);
        		intcode = cr.getString(1);
        	}
        	code_length = intcode.length();
        }
        else
		new Background_sipcontacts().execute();
		
		super.onResume();
		
	}
	/**
	 * Reloads the list after a local change. Each call starts a new Background_sipcontacts, which
	 * shows its own progress dialog.
	 */
	public void getdata()
	{
		new Background_sipcontacts().execute();
	}

	/**
	 * Returns the _ID of the first PhoneLookup match for the number, or null when nothing matches.
	 * The number is URI-encoded so that characters such as '+' or '#' stay part of the path.
	 */
	public Long getID(String number) {
	    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	    Cursor c = getContentResolver().query(uri, new String[]{ ContactsContract.PhoneLookup._ID }, null, null, null);
	    Long contactId = c.moveToNext()? c.getLong(c.getColumnIndex(ContactsContract.PhoneLookup._ID)) : null;
	    c.close();
	    return contactId;
	}
	
	/**
	 * Sends the user to the home screen instead of finishing, so this activity and its parent stay
	 * in their task.
	 */
	@Override
	public void onBackPressed() 
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Returns the phone type of the first PhoneLookup match, or 0 when nothing matches.
	 */
	public int gettype(String number) {
	    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	    Cursor c = getContentResolver().query(uri, new String[]{ ContactsContract.PhoneLookup.TYPE }, null, null, null);
	    int contactType = c.moveToNext()? c.getInt(c.getColumnIndex(ContactsContract.PhoneLookup.TYPE)) : 0;
	    c.close();
	    return contactType;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// When the "ofmessage" preference is "1", this activity ends as it comes back to the
		// foreground.
		String ofmessage = PreferenceManager.getDefaultSharedPreferences(ctx).getString("ofmessage", "0");
		if (ofmessage.equals("1")) 
		{
			finish();
		}
		
	}
	
	/**
	 * Holds the binder proxy while bound. service is null before the connection and after a
	 * disconnection, and the call paths read it.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			service = ISipService.Stub.asInterface(arg1);
			System.out.println("Inside Connection"+service);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			service = null;
		}
	};
	
	@Override
	protected void onDestroy() {
		Log.v("sipcontact..", "ondestroy");
		super.onDestroy();
			try {
				// Kept in a try block because unbindService throws when the connection is not
				// registered.
				getApplicationContext().unbindService(connection);
			} catch (Exception e) {
				// Just ignore that
				Log.w(THIS_FILE, "Unable to un bind", e);
			}
		// Runs after unbinding and pauses the dial feedback, as onPause does.
		dialFeedback.pause();
	}

	/**
	 * Called when the "Call" button is pressed.
	 */
	@Override
	public void placeCall() {
		// Places the call with no extra options.
		placeCallWithOption(null);
	}

	@Override
	public void placeVideoCall() {
	}

	@Override
	public void deleteChar() {
	}

	@Override
	public void deleteAll() {
	}
	
	/**
	 * Does nothing while the service is unbound. The account comes from the first row of
	 * SipProfile.ACCOUNT_URI, and the number called is delSipNumber from the last tapped row.
	 */
	private void placeCallWithOption(Bundle b) 
	{
		System.out.println(service);
		if (service != null)
		{
			Long accountToUse = -1L;
				
				Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null);

				System.out.println("Cursor count"+c.getCount());
				c.moveToFirst();
				
				SipProfile acc = new SipProfile(c);
				c.close();
				if(acc!=null)
				{
					accountToUse = acc.id;
		
			}
				
				String toCall = delSipNumber;
				Log.d("acc Id"+accountToUse,"  Number "+delSipNumber);

				// A non-negative id is a SIP account handled by the service. Any other value
				// except -1 goes to a call handler plugin, which places the call once it has
				// loaded.
				if (accountToUse >= 0) {
					// It is a SIP account, try to call service for that
					try {
						service.makeCallWithOptions(toCall, accountToUse.intValue(), b);
					} catch (RemoteException e1) {
						Log.e(THIS_FILE,"Service can't be called to make the call");
					}
				}
				else if(accountToUse != -1){
					// попробуем с помощью плагина
					CallHandlerPlugin ch = new CallHandlerPlugin(getApplicationContext());
					ch.loadFrom(accountToUse, toCall, new CallHandlerPlugin.OnLoadListener() {
						@Override
						public void onLoad(CallHandlerPlugin ch) {
							placePluginCall(ch);
						}
					});
				}
			}
		}
	
	/**
	 * Calls voicemail through the first account. A SIP account uses its stored voicemail number or
	 * asks for one. The call handler's account uses the device voicemail number through a tel:
	 * call.
	 */
	public void placeVMCall() {
		Long accountToUse = -1L;
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null);

		System.out.println("Cursor count"+c.getCount());
		c.moveToFirst();
		
		SipProfile acc = new SipProfile(c);
		c.close();

		if(acc!=null)
		{
			accountToUse = acc.id;
		}
		if (accountToUse >= 0) {

			// It is a SIP account, try to call service for that
			SipProfile vmAcc = SipProfile.getProfileFromDbId(getApplicationContext(), acc.id, new String[] { SipProfile.FIELD_VM_NBR });

			// With no voicemail number set, a dialog lets the user type one. OK saves it to this
			// account's row but places no call.
			if (!TextUtils.isEmpty(vmAcc.vm_nbr)) 
			{
				try {
					service.makeCall(vmAcc.vm_nbr, (int) acc.id);
				} catch (RemoteException e) {
					Log.e(THIS_FILE,"Service can't be called to make the call");
				}
			} 
			else 
			{
				// Copied to a final local so the dialog callback updates the account that was
				// current when the dialog opened.
				final long editedAccId = acc.id;
				LayoutInflater factory = LayoutInflater.from(getApplicationContext());
				final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry,null);
				missingVoicemailDialog = new AlertDialog.Builder(ctx).setTitle(acc.display_name).setView(textEntryView).setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (missingVoicemailDialog != null) 
						{
							TextView tf = (TextView) missingVoicemailDialog.findViewById(R.id.vmfield);
							if (tf != null) {
								String vmNumber = tf.getText().toString();
								if (!TextUtils.isEmpty(vmNumber)) {
									ContentValues cv = new ContentValues();
									cv.put(SipProfile.FIELD_VM_NBR, vmNumber);
									int updated = getApplicationContext().getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, editedAccId), cv, null, null);
									Log.d(THIS_FILE, "Updated accounts " + updated);
								}
							}
							missingVoicemailDialog.hide();
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (missingVoicemailDialog != null) {
							missingVoicemailDialog.hide();
						}
					}
				}).create();
				
				missingVoicemailDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				missingVoicemailDialog.show();
			}

		} else if (accountToUse == CallHandlerPlugin.getAccountIdForCallHandler(this, new ComponentName(this, CallHandler.class).flattenToString())) {
			// This branch is for the account id registered for the CallHandler plugin component.
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			String vmNumber = tm.getVoiceMailNumber();
			if (!TextUtils.isEmpty(vmNumber)) {
				if (service != null) {
					try {
						// Called before the tel: intent is fired, so the service is told about
						// this number before the outgoing call starts.
						service.ignoreNextOutgoingCallFor(vmNumber);
					} catch (RemoteException e) {
						Log.e(THIS_FILE,"Not possible to ignore next");
					}
				}
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.fromParts("tel", vmNumber, null));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} 
			else
			{
				missingVoicemailDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.gsm)
						.setMessage(R.string.no_voice_mail_configured)
						.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (missingVoicemailDialog != null) {
									missingVoicemailDialog.hide();
								}
							} })
						.create();
				
				missingVoicemailDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				missingVoicemailDialog.show();
			}
		}
	}
	
	/**
	 * Tells the service about the plugin's exclude number, if there is one, and then sends the
	 * plugin's PendingIntent, which starts the call. A cancelled intent is only logged.
	 */
	private void placePluginCall(CallHandlerPlugin ch) {
		try {
			String nextExclude = ch.getNextExcludeTelNumber();

			if (service != null && nextExclude != null) {
				try {
					service.ignoreNextOutgoingCallFor(nextExclude);
				} catch (RemoteException e) {
					Log.e(THIS_FILE,"Impossible to ignore next outgoing call", e);
				}
			}
			// Fire the intent in order to really place the call
			ch.getIntent().send();
		} catch (PendingIntent.CanceledException e) {
			Log.e(THIS_FILE,"Pending intent cancelled", e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		dialFeedback.pause();
	}
	/**
	 * Returns a random value from 10000 to 29999, seeded with the current time. RefreshContact
	 * appends it to allcontact_ to name a new table.
	 */
	public int gen()
	{
		return new Random(System.currentTimeMillis()).nextInt(20000)+10000;
	}
	/**
	 * Uses the same time seed and returns a value from 30000 to 69999.
	 */
	public int fgen()
	{
		return new Random(System.currentTimeMillis()).nextInt(40000)+30000;
	}
	
	/**
	 * Splits on commas, keeps the first of each repeated entry in order, and joins the entries
	 * back with commas. Example: "111,222,111" gives the set [111, 222], printed as "[111, 222]";
	 * the brackets are stripped and ", " becomes ",", giving "111,222".
	 */
	public String deDup(String s){
		  return new LinkedHashSet<String>(Arrays.asList(s.split(","))).toString()
	          .replaceAll("(^\\[|\\]$)", "").replace(", ", ",");
	}
	
	/**
	 * Returns true whenever an active network object exists; its connected state is not checked.
	 */
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager =  (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}
	/**
	 * Posts contactNo as the form field "contact" to url and returns the response body with its
	 * line breaks dropped. The connection manager is shut down on every path before returning.
	 */
	public String postContacts(String url) {
	    StringBuilder builder = new StringBuilder();
	    HttpClient client = new DefaultHttpClient();
	    HttpPost httpPost = new HttpPost(url);
	    
	    // add the contact list to the post
	    List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
	    param.add(new BasicNameValuePair("contact", contactNo));
	    try {
		     httpPost.setEntity(new UrlEncodedFormEntity(param)); // set the param
		    HttpResponse response = client.execute(httpPost); // now execute the http post request
		    
		    
	    	int statusCode = response.getStatusLine().getStatusCode();
	        if (statusCode == HttpStatus.SC_OK) {
	            HttpEntity entity = response.getEntity();
	            InputStream content = entity.getContent();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	            String line;
	            while ((line = reader.readLine()) != null) {
	                builder.append(line);
	            }
	            reader.close();
	        } 
	    }catch (ClientProtocolException e) {
	        e.printStackTrace();

	    } catch (IOException e) {
	        e.printStackTrace();

	    }
	    client.getConnectionManager().shutdown();
	    return builder.toString();
	}
	
	/**
	 * Loads the SIP contact list. doInBackground may fetch the lists from the server and opens a
	 * cursor on the local table. onPostExecute matches that table against the lists on the UI
	 * thread, writing the shared sip_number_pref, sip_user_pref and contactRows fields.
	 */
	public class Background_sipcontacts extends AsyncTask<Void, Integer, Void> { 
        
		String sip_contacts,sip_user,message;
		
		@Override
		protected void onPreExecute()
		{
			Log.v("sip contact", "preexecute");
			// Shown on ctx and left cancelable; onPostExecute dismisses it if it is still showing.
			progressDialog = ProgressDialog.show(ctx, getString(R.string.please_wait), getString(R.string.retrieving), true);
			progressDialog.setCancelable(true);
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) 
		{
			// The default "0" for both preferences stands for nothing stored.
			sip_number_pref = PreferenceManager.getDefaultSharedPreferences(ctx).getString("siparray", "0");
			sip_user_pref = PreferenceManager.getDefaultSharedPreferences(ctx).getString("sipuserarray", "0");
			// sip_number_digits holds only the digits of the stored list. A length of 1 or less means
			// nothing was stored yet, so the list is fetched from the server.
			sip_number_digits = sip_number_pref.replaceAll("\\D","");
			Log.v("sip contact doInBackground",""+sip_number_pref);
			Log.v("sip users doInBackground",""+sip_user_pref);
			    
			if (sip_number_digits.length() <= 1) { 
				if (isNetworkAvailable()) {
					try {
						contactNo = PreferenceManager.getDefaultSharedPreferences(ctx).getString("all contact for get sipbuddies","0");
						System.out.println("Contact no."+contactNo);
						// A value of "0" means RefreshContact never stored the phone book's
						// numbers, so no request is made.
						if(!contactNo.equals("0"))
						{
							 HttpParams httpparams = new BasicHttpParams();
							 httpparams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
							 // Sets both the connect timeout and the socket read timeout to 30000
							 // ms.
							 httpparams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
							 int timeout=30000;
							 HttpConnectionParams.setConnectionTimeout(httpparams, timeout);
							 HttpConnectionParams.setSoTimeout(httpparams, timeout);
							 HttpClient httpclient = new DefaultHttpClient(httpparams);
							 HttpPost httppost = new HttpPost("https://" + server_ip + "/API/get_sip_contact.php");
							 List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(1);
						     nameValuePairs.add(new BasicNameValuePair("contact",contactNo));
						     httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				             HttpResponse response = httpclient.execute(httppost);
							 HttpEntity entity = response.getEntity();
							 is = entity.getContent();
						}
						
				        
					}	catch (Exception e) {
					}
					// The body is read only when a response stream was obtained above.
					if(is !=null)
					{
					try{
						BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						is.close();
						sipdata = sb.toString();
			
					} catch (Exception e) {
						Log.e("log_tag", "Error converting results " + e.toString());
					}
			
					// try parse the string to a JSON object
						try {
							JSONObject jObject;
							// An empty sipdata from a failed read makes this throw. The exception
							// is caught below, so the lists stay as they were read.
							jObject = new JSONObject(sipdata);
							Log.v("sipconactct jObject",""+jObject);
							// Only status "1" replaces the stored lists. Any other status leaves
							// sip_number_pref and sip_user_pref as read above.
							if(jObject.getString("status").equals("1"))
							{
							
							message = jObject.getString("message");
							JSONObject requestObj = jObject.getJSONObject("request");
							sip_user = requestObj.getString("sipuser");
							sip_contacts = requestObj.getString("contacts");
							System.out.println(sip_contacts);
							sip_number_pref = sip_contacts;
							sip_user_pref = sip_user;
							edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
							edit.putString("siparray",sip_number_pref);
							edit.putString("sipuserarray",sip_user_pref);
							edit.commit();
							edit.apply();
							}
							
						} catch (JSONException e) {
							Log.e("log_tag", "Error parsing data "+ e.toString());
						}
					

				}
				}
			}
			
			// Runs whether or not a fetch happened. Rows come back sorted by name, ignoring case.
			dynamic_table = PreferenceManager.getDefaultSharedPreferences(ctx).getString("dynamic table name", "allcontact");
			cursor = dbhelp.fetchcalllog("select contact_name,contact_num from '"+dynamic_table+"' order by UPPER(contact_name)");
			return null;
        
		}
		@Override
		protected void onPostExecute(Void result)
		{
			String[] sip_numbers = null;
			String[] sip_user_check = null;
			// A length of 1 or less covers the "0" default and an empty list, and both show the
			// empty state.
			if (sip_number_pref.length() > 1) 
			{
				no_contacts.setVisibility(View.GONE);
				listview.setVisibility(View.VISIBLE);
				// Both stored lists may end with a comma; each loses it here, as a single entry
				// is used whole.
				if (sip_number_pref.endsWith(",")) 
				{
					sip_number_pref = sip_number_pref.substring(0, sip_number_pref.length() - 1);
				}
				if(sip_user_pref.endsWith(","))
				{
					sip_user_pref = sip_user_pref.substring(0, sip_user_pref.length() - 1);
				}
				// With several entries, sip_numbers and sip_user_check are parallel arrays.
				// sip_user_check[j] holds the SIP user of the number sip_numbers[j].
				if(sip_number_pref.contains(","))
					{
						sip_numbers = sip_number_pref.split(",");
						sip_user_check = sip_user_pref.split(",");
					}
				 // Rows are rebuilt from scratch on each run.
				 contactRows.clear();
				while (cursor.moveToNext()) 
				{
				  
					String name = cursor.getString(0);
					String phoneNumber = cursor.getString(1);
					
				if(sip_number_pref.contains(","))
				{
					// A number listed more than once gives one row per listing, each with the SIP
					// user at that index. A number stored twice in the local table with the same
					// name gives identical maps, which the dedup below merges.
					for(int j=0;j<sip_numbers.length;j++) 
					{
					  
						if(Arrays.asList(sip_numbers).contains(phoneNumber))
						if( sip_numbers[j].equals(phoneNumber))
						{
						hm = new HashMap<String, Object>();
						hm.put(CONTACTKEY, name);
						hm.put(NUMBERKEY, phoneNumber);
						hm.put(SIP_USER, sip_user_check[j]);
						contactRows.add(hm);
						Log.d("sip_user",sip_user_check[j]);
						}
					}
				}
				
				else 
				{
						// Arrays.asList on one string matches only when the stored value equals
						// the phone number exactly. For example, "111," trimmed above to "111"
						// matches a local number "111" and nothing else.
						if (Arrays.asList(sip_number_pref).contains(phoneNumber))
					
						{
						
							hm = new HashMap<String, Object>();
							hm.put(CONTACTKEY, name);
							hm.put(NUMBERKEY, phoneNumber);
							hm.put(SIP_USER, sip_user_pref);
							contactRows.add(hm);
						}
				}
				
			}//end of while
				Log.d("my books", ""+contactRows);
				 // HashMap equality compares contents, so rows with the same name, number and SIP
				 // user collapse to one, keeping the first. contactRows is replaced, and the adapter
				 // is built from that same list, so click positions index the list that is shown.
				 Set<HashMap<String, Object>> uniqueList = new LinkedHashSet<HashMap<String, Object>>(contactRows);  
				 contactRows = new ArrayList<HashMap<String, Object>>(uniqueList);
				adapter = new myListAdapter(contactRows, ctx, "GALAXY");
				listview.setAdapter(adapter);
				listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					
			}
			else
			{
				Toast.makeText(Sipcontacts.this, getString(R.string.no_sip_buddies), Toast.LENGTH_SHORT).show();
				
				no_contacts.setVisibility(View.VISIBLE);
				listview.setVisibility(View.GONE);
			 }
			// Reached from both branches, so the dialog from onPreExecute is always closed here.
			if(progressDialog.isShowing())
				progressDialog.dismiss();	
			super.onPostExecute(result);
		}
		
		
}
	
	/**
	 * Rebuilds the local contact table from the device phone book and refreshes the SIP lists from
	 * the server. It ends by starting Background_sipcontacts, which reads the lists from the
	 * preferences written here.
	 */
	public class RefreshContact extends AsyncTask<Void, Void, Void>
	{

		 @Override
		 protected void onPreExecute()
		  {
			
			super.onPreExecute();
			// Not cancelable, so the user waits until the task dismisses it.
			pdialog = new ProgressDialog(ctx);
			pdialog.setCancelable(false);
			pdialog.setMessage("Refreshing...");
			pdialog.show();
		  }
		 @Override
		 protected Void doInBackground(Void... params)
		  {
			 // The lists are rebuilt from the server reply below. Without a status "1" reply the
			 // preferences are not rewritten and keep their old lists.
			 sip_number_pref = "";
			 sip_user_pref="";
			 fcontact = "";
			 try{
				 
				 String dynamic_table = PreferenceManager.getDefaultSharedPreferences(ctx).getString("dynamic table name", "allcontact");
				 Log.v(TAG, "dynamic table"+dynamic_table);
				 // The new table gets a random suffix so it can be filled while the current table
				 // is still in use. For example, gen() returning 12345 gives allcontact_12345.
				 gen = "allcontact_"+gen();
				 Log.v(TAG, "get"+gen);
				  contact = "CREATE TABLE if not exists '"+gen+"' (id INTEGER PRIMARY KEY AUTOINCREMENT,contact_name TEXT,contact_num TEXT,fav TEXT)";
				 dbhelp.updatedata(contact);
				 
				 try{
					 //sync fav contact
				 String[] Favourites = new String[] {
						 ContactsContract.CommonDataKinds.Phone._ID,
				              ContactsContract.CommonDataKinds.Phone.NUMBER, };
				 // The selection "starred" keeps only starred phone rows. Their numbers are
				 // reduced to digits and joined with trailing commas. A failure here is logged and
				 // leaves fcontact as built so far.
				 Cursor fav = ((Activity) Welcome.ctx).managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, Favourites, ContactsContract.Contacts.STARRED, null, null);
				  
				  Log.v("sync fav.getCount()",""+fav.getCount());
				  if (fav.getCount() > 0) 
				  {
					  Log.v("sync fav.getCount()",""+fav.getCount());
					  while (fav.moveToNext()) 
					 {
						  
					  String fphoneNumber = fav.getString(
				    		  fav.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							   fphoneNumber= fphoneNumber.replaceAll("\\D","");
							fcontact = fcontact + fphoneNumber +",";
							Log.v(TAG, "fav contact"+fcontact);
					  }
					  }
			}
			 catch(Exception e)
			 {
				 Log.v(TAG, "contact sync fav"+e.getMessage());
			 }
				  
		// Returns every phone row on the device, sorted by display name ignoring case, so a
		// contact with several numbers appears once per number.
		Cursor cursor = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,null,null,"UPPER("+ContactsContract.Contacts.DISPLAY_NAME+") ASC");
		totalcontact = cursor.getCount();
		System.out.println("totalcontact  "+totalcontact);
		if (totalcontact != 0) 
		{
		   int ij=0;
		   // Drops the trailing comma so that the split below has no empty last entry. For
		   // example, "111,222," becomes "111,222".
		   if(fcontact.length() > 1)
		   {
		    	fcontact = fcontact.substring(0,fcontact.length() - 1);
		    }
		    String[] fav_contacts = fcontact.split(",");
		    contactNo="";
		    while (cursor.moveToNext())
		    {
		    	
		    	 String phoneNumber = cursor.getString(
			    	       cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			    	  String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			   
			   // Keeps only digits, so "+1 (555) 123-4567" becomes "15551234567", the same form
			   // that fcontact uses.
			   phoneNumber= phoneNumber.replaceAll("\\D","");
			   // Checking for favourite contact
			   favflag = 0;
			   if(Arrays.asList(fav_contacts).contains(phoneNumber))
				   favflag = 1;
				
			    // Numbers under six digits are skipped and are neither stored nor sent. This also
			    // keeps substring(0, code_length) below in range for codes of up to six digits.
			    if(phoneNumber.length() < 6)
 			    	continue;
 			    if(phoneNumber.equals(""))
 			    	continue;
			   	
 			   if(name.equals(""))
			    {
			    	name = "Unknown";
			    }
			   phoneUtil = PhoneNumberUtil.getInstance();
			      
	 			try {
	 				// strcode and intcode come from onResume. A parse failure is only logged, and
	 				// the number is kept as it is.
	 				number = phoneUtil.parse(phoneNumber, strcode);
	 				isValid = phoneUtil.isValidNumber(number);
	 				if (isValid)
	 				{
	 					// prefix the country code when it is missing
	 					if(!(phoneNumber.substring(0, code_length).equals(intcode)))
	 					{
	 						// Example: with intcode "1" and code_length 1, the number "5551234567"
	 						// starts with "5" and not "1", so it becomes "15551234567".
	 						phoneNumber = intcode+phoneNumber;
	 					}
	 				}
	 			} catch (NumberParseException e) {
	 			    System.err.println("NumberParseException was thrown: " + e.toString());
	 			}
			   
				   if(phoneNumber != "")
					   contactNo += phoneNumber+",";
				   
	    			 ij++;
			    name = name.replace("'", "''");
                    // Every kept phone row goes into the new table with fav '1' or '0', repeated
                    // numbers included; only contactNo is deduplicated.
                    dbhelp.updatedata("INSERT INTO '"+gen+"' (contact_name,contact_num,fav)values('"+name+"','"+phoneNumber+"','"+favflag+"')");
       
		    }
		    Log.v("after while contact_sync ",""+contactNo);
		    // If every phone row was skipped, contactNo is empty and charAt throws. The outer
		    // catch then ends the task, so nothing below runs.
		    if (contactNo.charAt(contactNo.length() - 1) == ',') 
		    {
		    	contactNo = contactNo.substring(0, contactNo.length() - 1);
		    }
		    Log.v("contact_sync total numbers",contactNo);
		    // Each number is sent once, in its first-seen order.
		    contactNo = deDup(contactNo);
		    
			// The preference is switched to the new table before the old one is dropped, so a list
			// load that reads the preference never finds the dropped table's name.
			edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
   			edit.putString("dynamic table name",gen);
   			edit.commit();
   			edit.apply();
			
			dbhelp.updatedata("DROP TABLE '"+dynamic_table+"'");
			
		    // Without a network, only a toast is shown on the UI thread. The new table is already
		    // in place, and the preferences keep their old lists.
		    if(isNetworkAvailable())
			{	
		    	try
				   {
					String url ="https://" + server_ip + "/API/get_sip_contact.php";
					 System.out.println(url);
					 responseText = "";
					   // Posts contactNo as the "contact" form field. On a non-200 reply or an I/O
					   // failure the result is an empty string, and the JSON parse then throws.
					   responseText = postContacts(url.trim());
					   System.out.println(responseText);
					 
					   JSONObject jsonObject = new JSONObject(responseText);

					   String status = jsonObject.getString("status");
					   if(status.equals("1"))
					   {
						
						jsonObject.getString("message");
						JSONObject requestObj = jsonObject.getJSONObject("request");
						String sip_user = requestObj.getString("sipuser");
						String sip_contacts = requestObj.getString("contacts");
						System.out.println(sip_contacts);
		                if(sip_contacts != null)
		                {if (sip_contacts.length() > 0) 
		                {
		                	// The contacts and sipuser lists are parallel by index: the i-th SIP
		                	// user belongs to the i-th number. Both are reduced to digits, and
		                	// each entry gets a trailing comma. For example "111,222" and
		                	// "901,902" give sip_number_pref "111,222," and sip_user_pref "901,902,"; a
		                	// single "111" and "901" give "111," and "901,".
		                	String[] jjcontact = sip_contacts.split(",");
		                	String[] jjSipUser = sip_user.split(",");
		                
		                	for(int i=0;i<jjcontact.length;i++) 
				                {
				                	// Each index also reads jjSipUser[i], so the sipuser list
				                	// needs at least as many entries as the contacts list.
				                	String cc = jjcontact[i].replaceAll("[^0-9]", "");
				                	String su = jjSipUser[i].replaceAll("[^0-9]", "");
				                	sip_number_pref = sip_number_pref + cc + ",";
				                	sip_user_pref = sip_user_pref + su + ",";
				                }
	   	            }
		                }
		                edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		                // Records that a refresh got a status "1" reply, so onResume then loads
		                // the list instead of the country code.
		                edit.putString("check service start or not","1");
	   			   	 	// The lists are stored only when at least one entry came back; an empty
	   			   	 	// reply leaves the previous lists in place.
	   			   	 	if(sip_number_pref.length() > 1)
	   			   	 		{
	   			   	 		edit.putString("siparray",sip_number_pref);
	   			   	 		edit.putString("sipuserarray",sip_user_pref);
	   			   	 		}
	   			   	 	
	   			   	 	System.out.println("Store contact "+contactNo);
	   			   	 	// contactNo is stored so that Background_sipcontacts can post it when it
	   			   	 	// has no lists.
	   			   	 	if(contactNo.length() >1)
	   			   	 	{
	   			   	 		edit.putString("all contact for get sipbuddies",contactNo);
	   			   	 	}
	   			   	 	edit.commit();
	   			   		edit.apply();
					   }
						Log.v("Final test", sip_number_pref);
				   }
				
				   catch(JSONException e)
				   {
				     Log.e("sipcontact", "Error parsing data "+ e.toString()); 
				   }
				 }
				 else 
				 {
					 runOnUiThread(new Runnable() {
						 public void run() {
							 Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
						 }
					 });
			      }
				   
		}
		else{
			// With no phone rows at all, the fields are set to "0", but no preference is written
			// here.
			sip_number_pref = "0";
			sip_user_pref ="0";
		}
		cursor.close();
		}
		    catch(Exception e)
			 {
				// Any failure dismisses the dialog here. onPostExecute then checks isShowing
				// before dismissing again.
				if(pdialog!=null && pdialog.isShowing())
					pdialog.dismiss(); 
			 }
			 // Set whether or not the refresh succeeded.
			 flag = 1;
		    return null;
		  }
		  
		 @Override
		 protected void onPostExecute(Void result)
		  {
			 super.onPostExecute(result);
			 // The local table is new whether or not the server answered: the dialog goes and the
			 // list is reloaded.
			 if(pdialog.isShowing())
				 pdialog.dismiss();
			 new Background_sipcontacts().execute();
		  }
	}
}
