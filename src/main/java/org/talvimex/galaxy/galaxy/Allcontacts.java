/*
 * Shows the device's phone contacts from a local SQLite table and marks the ones the server
 * reports as SIP users, so they can be called or messaged over SIP. The table's name is kept in
 * the preference "dynamic table name". Background_allcontacts reads that table and matches each
 * number against the comma lists "siparray" and "sipuserarray" to build contactRows for
 * myListAdapter. Tapping a row opens a dialog to edit, delete, call or message that contact. Edits
 * are written both to the contacts provider and to the local table, then the list is reloaded.
 * RefreshContact copies the device numbers into a newly named table, posts them to the server,
 * stores the returned SIP numbers and users in preferences and reloads the list. Calls go through
 * ISipService, which is bound in onCreate and unbound in onDestroy.
 */
package org.talvimex.galaxy.galaxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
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
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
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
 * Implements DialerCallBar.OnDialActionListener only so that placeCall can dial the selected row's
 * SIP user; the other listener callbacks do nothing.
 */
public class Allcontacts extends Activity implements DialerCallBar.OnDialActionListener {
	
	/**
	 * Log tag for service and call errors; TAG is used separately for refresh logging and as the
	 * default table name.
	 */
	private static final String THIS_FILE = "AllContact";
	private DialingFeedback dialFeedback;
	/**
	 * Filled by Background_allcontacts.doInBackground on a worker thread, then read and closed in
	 * its onPostExecute on the UI thread.
	 */
	public Cursor cursor;
	public DatabaseHelper dbhelp;
	public HashMap<String, Object> hm;
	/**
	 * Rows backing the list; each map holds a name under CONTACTKEY, a number under NUMBERKEY, a
	 * SIP label under SIP and a SIP user under SIP_USER.
	 */
	public ArrayList<HashMap<String, Object>> contactRows;
	myListAdapter adapter;
	private ListView listview;
	Context ctx;
	public static final String TAG = "allcontact";
	/**
	 * A row whose SIP value equals sip_label is a SIP contact and can get the send-message option;
	 * non-SIP rows carry not_sip_label.
	 */
	public String sip_label = "Galaxy", not_sip_label = "";
	int j = 0;
	public int flag = 0, totalcontact = 0;
	public SharedPreferences.Editor edit;
	/**
	 * Comma-separated copies of the "siparray" and "sipuserarray" preferences; entry i of one
	 * pairs with entry i of the other.
	 */
	String sip_number_pref = "", username, sip_user_pref = "";
	/**
	 * The del* fields hold the last tapped row so that the nested dialog listeners and placeCall
	 * can read it after onItemClick returns. strcode is the region passed to the number parser,
	 * and intcode/code_length are the prefix test used in RefreshContact.
	 */
	public String sms_number, sms_name, delnumber = "", delname = "",
			delsipnumber = "", getname = "", getnum = "", titleset = "",
			fcontact = "", gen = "", contact = "", contactNo = "", strcode = "0",
			intcode = "0";
	public Long id;
	public int code_length = 0;
	public PhoneNumberUtil phoneUtil;
	ProgressDialog pdialog;
	public boolean isValid = false;
	public Phonenumber.PhoneNumber number = null;
	InputStream is = null;
	public String server_ip = "";
	public ProgressDialog progressDialog;
	private AlertDialog missingVoicemailDialog;
	public ImageView no_contacts;
	public int sdkversion, favflag = 0;
	String responseText = "";
	/**
	 * Map keys shared by every row map; NUMBERKEY holds the phone number whatever its string value
	 * says.
	 */
	private static final String SIP_USER = "sip_user";
	private static final String SIP = "sip";
	private static final String NUMBERKEY = "duration";
	private static final String CONTACTKEY = "contactno";
	/**
	 * Options menu ids; NEW_CONTACT is Menu.FIRST + 1 and REFRESH is 22, so onOptionsItemSelected
	 * can tell them apart.
	 */
	public static final int FIRST_MENU_ID = Menu.FIRST;
	public static final int NEW_CONTACT = FIRST_MENU_ID + 1;
	public static final int REFRESH = 22;
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding throws if the connection was never bound; that is caught and only logged.
        try {
            getApplicationContext().unbindService(connection);
        } catch (Exception e) {
            Log.w(THIS_FILE, "Unable to un bind", e);
            // Ok it's not bound !
        }

        // Matches the resume in onCreate so the dialing feedback is released with the activity.
        dialFeedback.pause();
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		dialFeedback.pause();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Dialogs, the database helper and preference reads use the parent activity that hosts
		// this one, not this activity itself.
		ctx = this.getParent();
		setContentView(R.layout.allcontacts);
		listview = (ListView) findViewById(R.id.MylistView1);
		listview.setDivider(getResources().getDrawable(R.color.grey_value));
		listview.setFastScrollEnabled(true);
		listview.setScrollingCacheEnabled(true);
		listview.setDividerHeight(2);
		dbhelp = new DatabaseHelper(ctx);
		contactRows = new ArrayList<HashMap<String, Object>>();
		no_contacts = (ImageView) findViewById(R.id.imgbtn_no_contact);
		
		// Bind the SIP service
        Intent serviceIntent = new Intent("org.talvimex.galaxy.service.SipService");
        serviceIntent.setPackage(this.getPackageName());
        // Binds through the application context, the same context onDestroy unbinds from; service
        // stays null until onServiceConnected runs.
        getApplicationContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        
        
        // Created only once per instance, then resumed here and paused again in onPause and
        // onDestroy.
        if (dialFeedback == null) {
            dialFeedback = new DialingFeedback(this, false);
        }
        dialFeedback.resume();
		// item click shows the options for the contact
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long rowId) {
				
				// The row is read into the sms_* fields and again into the del* fields; the del*
				// copies are what every later dialog step uses.
				HashMap<String, Object> rowAtPosition = contactRows.get(position);
				sms_name = (String) rowAtPosition.get(CONTACTKEY);
				sms_number = (String) rowAtPosition.get(NUMBERKEY);
				String MySip = (String) rowAtPosition.get(SIP);
				
				final int pos = position;
				final HashMap<String, Object> rowData = contactRows.get(pos);
				delnumber = (String) rowData.get(NUMBERKEY);
				delname = (String) rowData.get(CONTACTKEY);
				delsipnumber = (String) rowData.get(SIP_USER);
				
				// "Unknown" is the placeholder RefreshContact stores for contacts with no name, so
				// the number is shown as the title instead.
				if (delname.equals("Unknown")) {
					titleset = delnumber;
				} else {
					titleset = delname;
				}
				List<String> listItems = new ArrayList<String>();
				listItems.add(getString(R.string.edit));
				listItems.add(getString(R.string.delete));
				listItems.add(getString(R.string.call_contact));
				final GlobalClass gc = GlobalClass.getInstance();
				// The send-message item is added only when chat is enabled and the row is a SIP
				// contact. That makes it the optional fourth item, which the final else branch
				// below handles.
				if(gc.getIsChatEnable())
				{
					if(MySip.equalsIgnoreCase(sip_label))
					{
						listItems.add(getString(R.string.send_message));
					}
				}
				
				// Because the list length varies, the click handler matches items by their text
				// rather than by their index.
				final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setIcon(R.drawable.im);
				builder.setTitle(titleset);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						String selecteditem =  (String) items[item];
						if (selecteditem.equals(getString(R.string.delete))) {
							AlertDialog.Builder alert = new AlertDialog.Builder(
									ctx);
							alert.setIcon(R.drawable.im);
							alert.setTitle(titleset);
							alert.setMessage(R.string.warning_delete);
							alert.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// getID looks up the contact id for the number through
											// PhoneLookup; when nothing matches it returns null,
											// strid becomes "null" and the selection matches no
											// raw contact.
											Long id = getID(delnumber);
											String strid = String.valueOf(id);
											String[] args = { strid };
											ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
											// Both deletes target raw contacts of the looked-up
											// contact id and run as a single batch against the
											// contacts authority.
											ops.add(ContentProviderOperation
													.newDelete(
															RawContacts.CONTENT_URI)
													.withSelection(
															RawContacts.CONTACT_ID
																	+ "=?",
															args).build());
											ops.add(ContentProviderOperation
													.newDelete(
															RawContacts.CONTENT_URI)
													.withSelection(
															RawContactsEntity.CONTACT_ID
																	+ "=?",
															args).build());
											try {
												getContentResolver()
														.applyBatch(
																ContactsContract.AUTHORITY,
																ops);
											} catch (RemoteException e) {
												e.printStackTrace();
												return;
											} catch (OperationApplicationException e) {
												e.printStackTrace();
												return;
											}
											// Falls back to TAG as the table name when no refresh
											// has stored one yet.
											String dynamic_table = PreferenceManager
													.getDefaultSharedPreferences(
															ctx).getString(
															"dynamic table name",
															TAG);
											// Single quotes are doubled so a number containing an
											// apostrophe stays inside the SQL string literal.
											dbhelp.updatedata("DELETE from '"
													+ dynamic_table
													+ "' where contact_num='"
													+ delnumber.replace("'", "''") + "'");

											// The number goes as a whole entry; its place stays empty,
											// so the entries keep their positions in "sipuserarray".
											sip_number_pref = ("," + sip_number_pref + ",").replace(
													"," + delnumber + ",", ",,");
											// Worked example: with "111,222,333" and 222 deleted,
											// ",111,222,333," becomes ",111,,333,", and trimming
											// the outer commas gives "111,,333".
											sip_number_pref = sip_number_pref.substring(1, sip_number_pref.length() - 1);
											edit = PreferenceManager
													.getDefaultSharedPreferences(
															ctx).edit();
											// Only "siparray" is rewritten; "sipuserarray" keeps
											// all its entries, which is why the emptied slot must
											// stay in place.
											edit.putString("siparray", sip_number_pref);
											edit.commit();
											edit.apply();

											// pos was captured when the dialog opened, so the row
											// is removed in place without reloading from the
											// database.
											contactRows.remove(pos);
											adapter.notifyDataSetChanged();

											// When the last row is removed, the list is swapped
											// for the no-contacts image.
											if (adapter.getCount() < 1) {
												nodata();
											}

										}
									});
							alert.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											// Canceled.

										}
									});
							alert.show();
						} else if (selecteditem.equals(getString(R.string.edit))) {
							
							// The contact id is looked up from the old number before any change,
							// because the later selections depend on it.
							id = getID(delnumber);
							LayoutInflater layoutInflater = LayoutInflater
									.from(ctx);
							View promptsView = layoutInflater.inflate(
									R.layout.dialogpopup, null);
							AlertDialog.Builder alert = new AlertDialog.Builder(
									ctx);
							alert.setIcon(R.drawable.im);
							alert.setTitle(titleset);
							alert.setView(promptsView);
							final EditText inputname = (EditText) promptsView
									.findViewById(R.id.txtname);
							final EditText inputnum = (EditText) promptsView
									.findViewById(R.id.txtnum);
							inputname.setText(delname);
							inputnum.setText(delnumber);
							alert.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											getname = inputname.getText()
													.toString();
											getnum = inputnum.getText()
													.toString();
											// The same validation as newcontact: an empty name,
											// the "Unknown" placeholder, an empty number or "0"
											// only shows a toast and changes nothing.
											if ((getname.equals("")
													|| getname.equals("Unknown") || getnum
														.equals(""))
													|| (getnum.equals("0"))) {
												Toast.makeText(
														ctx,
														getString(R.string.enter_correct_name),
														Toast.LENGTH_LONG)
														.show();
											} else {
												// The phone type of the old number decides which
												// phone row is updated; gettype returns 0 when no
												// contact matches, which falls to the mobile branch
												// below.
												int contact_type = gettype(delnumber);
												ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
												// Clears the account type and name on every raw
												// contact of this contact id before the data rows
												// are changed.
												ops.add(ContentProviderOperation
														.newUpdate(
																RawContacts.CONTENT_URI)
														.withValue(
																RawContacts.ACCOUNT_TYPE,
																null)
														.withValue(
																RawContacts.ACCOUNT_NAME,
																null)
														.withSelection(
																RawContacts.CONTACT_ID
																		+ "=?",
																new String[] { String.valueOf(id) })
														.build());
												ContentProviderOperation.Builder builder = ContentProviderOperation
														.newUpdate(Data.CONTENT_URI);

												// The name row is updated by giving the whole new
												// name as the given name and blanking the family
												// name.
												if (!getname.equals("")) {
													builder.withSelection(
															Data.CONTACT_ID
																	+ "=? AND "
																	+ Data.MIMETYPE
																	+ "=?",
															new String[] {
																	String.valueOf(id),
																	StructuredName.CONTENT_ITEM_TYPE });
													builder.withValue(
															StructuredName.FAMILY_NAME,
															"");
													builder.withValue(
															StructuredName.GIVEN_NAME,
															getname);
													ops.add(builder.build());
												}

												if (!getnum.equals("")) {
													String selectPhone = Data.CONTACT_ID
																	+ "=? AND "
																	+ Data.MIMETYPE
																	+ "='"
																	+ Phone.CONTENT_ITEM_TYPE
																	+ "'" + " AND "
																	+ Phone.TYPE
																	+ "=?";
													String[] phoneArgs;
													// Home, mobile and work numbers are updated in rows
													// of their own type. Any other type, such as 0 from
													// a failed lookup, updates the contact's mobile row,
													// so a number stored under another type matches no
													// row.
													if (contact_type == Phone.TYPE_HOME) {
														phoneArgs = new String[] {
																String.valueOf(id),
																String.valueOf(Phone.TYPE_HOME) };
														ops.add(ContentProviderOperation
																.newUpdate(
																		Data.CONTENT_URI)
																.withSelection(
																		selectPhone,
																		phoneArgs)
																.withValue(
																		Phone.NUMBER,
																		getnum)
																.build());

													} else if (contact_type == Phone.TYPE_MOBILE) {
														phoneArgs = new String[] {
																String.valueOf(id),
																String.valueOf(Phone.TYPE_MOBILE) };
														ops.add(ContentProviderOperation
																.newUpdate(
																		Data.CONTENT_URI)
																.withSelection(
																		selectPhone,
																		phoneArgs)
																.withValue(
																		Phone.NUMBER,
																		getnum)
																.build());
														
													}else if (contact_type == Phone.TYPE_WORK) {
														phoneArgs = new String[] {
																String.valueOf(id),
																String.valueOf(Phone.TYPE_WORK) };
														ops.add(ContentProviderOperation
																.newUpdate(
																		Data.CONTENT_URI)
																.withSelection(
																		selectPhone,
																		phoneArgs)
																.withValue(
																		Phone.NUMBER,
																		getnum)
																.build());
													} else {
														phoneArgs = new String[] {
																String.valueOf(id),
																String.valueOf(Phone.TYPE_MOBILE) };
														ops.add(ContentProviderOperation
																.newUpdate(
																		Data.CONTENT_URI)
																.withSelection(
																		selectPhone,
																		phoneArgs)
																.withValue(
																		Phone.NUMBER,
																		getnum)
																.build());
													}
												}

												try {
													getContentResolver()
															.applyBatch(
																	ContactsContract.AUTHORITY,
																	ops);

													String dynamic_table = PreferenceManager
															.getDefaultSharedPreferences(
																	ctx)
															.getString(
																	"dynamic table name",
																	TAG);
													// The local table row is found by the old number and
													// gets the new name and number; getdata then reloads
													// the whole list.
													getname = getname.replace(
															"'", "''");
													dbhelp.updatedata("UPDATE '"
															+ dynamic_table
															+ "' SET contact_name='"
															+ getname
															+ "',contact_num='"
															+ getnum.replace("'", "''")
															+ "' where contact_num='"
															+ delnumber.replace("'", "''") + "'");

													getdata();
												} catch (Exception e) {
													e.printStackTrace();
													Toast.makeText(ctx,
															"Exception: "
																	+ e.getMessage(),
															Toast.LENGTH_LONG)
															.show();
												}
											}
										}
									});
							alert.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

										}
									});
							alert.show();
						}else if (selecteditem.equals(getString(R.string.call_contact))) {
							Log.d("call number", delsipnumber);
							placeCall();
						} 
						else {
							Intent i = new Intent(ctx, XMPPClient.class);
							Bundle b = new Bundle();
							b.putString("name", delname);
							b.putString("number", delnumber);
							b.putString("flag", "show");
							b.putString("sip_user", delsipnumber);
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

	public void nodata() {
		Toast.makeText(this, getString(R.string.no_sip_contacts),
				Toast.LENGTH_SHORT).show();
		no_contacts.setVisibility(View.VISIBLE);
		listview.setVisibility(View.GONE);
		
	}
	
	public boolean onCreateOptionsMenu (Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		
		// Add contact
		menu.add(0, NEW_CONTACT, 0, R.string.new_contact)
				.setIcon(android.R.drawable.ic_menu_add);
		
		
		
		menu.add(0, REFRESH, 0, R.string.refresh_contact);
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case REFRESH:
			new RefreshContact().execute();
			break;
		case (NEW_CONTACT):
			newcontact();
			break;
		default:
			break;
		}
		
		return result;
	}
	
	/**
	 * Method to create new contact as well as save it into contact
	 * list of device.
	 */
	private void newcontact() {
		// Reuses the dialogpopup layout from the edit dialog, but with hints in place of prefilled
		// values.
		LayoutInflater layoutInflater = LayoutInflater.from(ctx);
		View promptsView = layoutInflater.inflate(R.layout.dialogpopup, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setIcon(R.drawable.im);
		alert.setView(promptsView);
		alert.setTitle(R.string.new_contact);

		final EditText inputname = (EditText) promptsView
				.findViewById(R.id.txtname);
		final EditText inputnum = (EditText) promptsView
				.findViewById(R.id.txtnum);
		inputname.setHint(R.string.enter_your_name);
		inputnum.setHint(R.string.enter_your_no);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				getname = inputname.getText().toString();
				getnum = inputnum.getText().toString();

				// Rejects an empty name, the "Unknown" placeholder, an empty number or "0", the
				// same rules as the edit dialog.
				if ((getname.equals("") || getname.equals("Unknown") || getnum
						.equals("")) || (getnum.equals("0"))) {
					Toast.makeText(ctx,
							getString(R.string.enter_correct_name),
							Toast.LENGTH_LONG).show();
				} else {

					String DisplayName = getname;
					String MobileNumber = getnum;
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
					// Inserts a raw contact with no account; the two data inserts point back to it
					// through back reference 0, which is this first operation's result.
					ops.add(ContentProviderOperation
							.newInsert(RawContacts.CONTENT_URI)
							.withValue(RawContacts.ACCOUNT_TYPE, null)
							.withValue(RawContacts.ACCOUNT_NAME, null).build());

					if (DisplayName != null) {
						ops.add(ContentProviderOperation
								.newInsert(Data.CONTENT_URI)
								.withValueBackReference(Data.RAW_CONTACT_ID, 0)
								.withValue(
										Data.MIMETYPE,
										StructuredName.CONTENT_ITEM_TYPE)
								.withValue(StructuredName.DISPLAY_NAME,
										DisplayName).build());
					}
					if (MobileNumber != null) {
						ops.add(ContentProviderOperation
								.newInsert(Data.CONTENT_URI)
								.withValueBackReference(Data.RAW_CONTACT_ID, 0)
								.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
								.withValue(Phone.NUMBER, MobileNumber)
								.withValue(Phone.TYPE, Phone.TYPE_MOBILE)
								.build());
					}
					try {
						getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
						
						String dynamic_table = PreferenceManager
								.getDefaultSharedPreferences(ctx).getString(
										"dynamic table name", TAG);
						
						DisplayName = DisplayName.replace("'", "''");
						
						// The new contact is added only to the local table and not to "siparray",
						// so it is listed as non-SIP until a refresh marks it.
						dbhelp.updatedata("INSERT into '" + dynamic_table
								+ "'(contact_name,contact_num)Values('"
								+ DisplayName + "','" + MobileNumber.replace("'", "''") + "')");
						getdata();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ctx, "Exception: " + e.getMessage(),
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alert.show();
	}
	
	/**
	 * calling method when activity is resume from baground
	 */
	public void onResume() {
		// Reloads the list on every resume, including the first one after onCreate, so changes
		// made elsewhere show up.
		new Background_allcontacts().execute();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back sends the user to the home screen instead of finishing this activity.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * background task for get all numbers from sqlite database
	 */
	public class Background_allcontacts extends AsyncTask<Void, Integer, Void> {
		
		@Override
		protected void onPreExecute() {

			// The progress dialog is shown on the parent activity and is dismissed again in
			// onPostExecute.
			progressDialog = ProgressDialog.show(getParent(), getString(R.string.please_wait),
							getString(R.string.retrieving), true);
			progressDialog.setCancelable(true);
			System.out.println("Inside Pre execute");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String dynamic_table = PreferenceManager
					.getDefaultSharedPreferences(ctx).getString(
							"dynamic table name", TAG);
			// Sorting by UPPER(contact_name) makes the order ignore letter case.
			cursor = dbhelp.fetchcalllog("select contact_name,contact_num from '"
					+ dynamic_table + "' order by UPPER(contact_name)");
			return null;
		}

		@Override
        protected void onPostExecute(Void result) {

			if (cursor.getCount() != 0) {

				no_contacts.setVisibility(View.GONE);
				listview.setVisibility(View.VISIBLE);
				// Above 15 rows the fast-scroll thumb is always shown, but only on API levels
				// above 10, since setFastScrollAlwaysVisible was added in API 11.
				if (cursor.getCount() > 15) {
					sdkversion = Build.VERSION.SDK_INT;
										if (sdkversion > Build.VERSION_CODES.GINGERBREAD_MR1) {
						listview.setFastScrollAlwaysVisible(true);
					}
				}

				// "0" is the default when no refresh has stored any SIP numbers yet.
				sip_number_pref = PreferenceManager.getDefaultSharedPreferences(ctx)
						.getString("siparray", "0");
				sip_user_pref = PreferenceManager.getDefaultSharedPreferences(
						ctx).getString("sipuserarray", "0");

				// if check for last character is ',' or comma then remove it..
				if (sip_number_pref.endsWith(",")) {

					sip_number_pref = sip_number_pref.substring(0, sip_number_pref.length() - 1);
				}
				if (sip_user_pref.endsWith(",")) {

					sip_user_pref = sip_user_pref.substring(0,
							sip_user_pref.length() - 1);
				}
				// With a single entry, this one-element list holds the whole string, so only an
				// exact match marks the contact as SIP.
				List<String> sipList = Arrays.asList(sip_number_pref);

				// split the lists only when they hold more than one entry
				String[] separated = null, sipUser = null;
				// separated and sipUser are split only when there are at least two entries; index
				// j pairs a number with its SIP user.
				if (sip_number_pref.contains(",")) {
					separated = sip_number_pref.split(",");
					sipUser = sip_user_pref.split(",");
				}

				contactRows.clear();
				
				while (cursor.moveToNext()) {
					String name = cursor.getString(0);
					String phoneNumber = cursor.getString(1);
					
					if (sip_number_pref.contains(",")) {
						// For a SIP number, the loop adds one row at each index whose entry equals
						// it; for example 222 in "111,222,333" gets sipUser[1]. For any other
						// number, every pass adds the same non-SIP row, three copies here.
						for (int j = 0; j < separated.length; j++) {
							if (Arrays.asList(separated).contains(phoneNumber)) 
							{
									if (separated[j].equals(phoneNumber)) {
									hm = new HashMap<String, Object>();
									hm.put(CONTACTKEY, name);
									hm.put(NUMBERKEY, phoneNumber);
									hm.put(SIP, sip_label);
									hm.put(SIP_USER, sipUser[j]);
									contactRows.add(hm);
							    }
							
							} 
							else 
							{
								hm = new HashMap<String, Object>();
								hm.put(CONTACTKEY, name);
								hm.put(NUMBERKEY, phoneNumber);
								hm.put(SIP, not_sip_label);
								hm.put(SIP_USER, "");
								contactRows.add(hm);
							}

						}
					} 
					else 
					{
						if (sipList.contains(phoneNumber)) 
						{
							hm = new HashMap<String, Object>();
							hm.put(CONTACTKEY, name);
							hm.put(NUMBERKEY, phoneNumber);
							hm.put(SIP, sip_label);
							hm.put(SIP_USER, sip_user_pref);
							contactRows.add(hm);
						} 
						else 
						{
							hm = new HashMap<String, Object>();
							hm.put(CONTACTKEY, name);
							hm.put(NUMBERKEY, phoneNumber);
							hm.put(SIP, not_sip_label);
							hm.put(SIP_USER, "");
							contactRows.add(hm);
						}
					}
				}

				// will remove duplicate rows

				Set<HashMap<String, Object>> setItems = new LinkedHashSet<HashMap<String, Object>>(
						contactRows);
				contactRows = new ArrayList<HashMap<String, Object>>(setItems);
				// A new adapter is built on each load; "ALL_CONTACT" is passed through to
				// myListAdapter as given.
				adapter = new myListAdapter(contactRows, ctx, "ALL_CONTACT");
				listview.setAdapter(adapter);
				listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			} 
			else 
			{
				nodata();
			}
			// The cursor is closed here on the UI thread, after the rows have been copied out of
			// it.
			cursor.close();

			if (progressDialog.isShowing()) 
			{

				progressDialog.dismiss();
				progressDialog.setCancelable(true);
			}
			super.onPostExecute(result);
		}
	}

	public void getdata() {
		new Background_allcontacts().execute();
	}

	/**
	 * get id of particular number from contact list
	 */
	public Long getID(String number) {
		// Returns the id of the first contact PhoneLookup finds for the number, or null if none
		// matches. That id is the contact id the delete and update selections compare against.
		Cursor c;
		Long contactId = null;
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		c = getContentResolver().query(uri, new String[] { PhoneLookup._ID },null, null, null);
		if (c.moveToNext()) 
		{
			contactId = c.getLong(c.getColumnIndex(BaseColumns._ID));
		} 
	
		c.close();
		return contactId;
	}

	/**
	 * get number type from contact list
	 */
	public int gettype(String number) {
		// Returns the phone type of the first lookup match, or 0 if nothing matches.
		Cursor c;
		int contact_type = 0;
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		c = getContentResolver().query(uri, new String[] { PhoneLookup.TYPE } , null,
				null, null);
		if (c.moveToNext()) {
			contact_type = c.getInt(c.getColumnIndex(PhoneLookup.TYPE));
		} 
		c.close();
		return contact_type;
	}

	@Override
    protected void onRestart() 
    {
        super.onRestart();
        // When the "ofmessage" preference is "1", returning to this activity finishes it instead.
        String of_message = PreferenceManager.getDefaultSharedPreferences(ctx)
        		.getString("ofmessage", "0");
        if(of_message.equals("1"))
        {
        	finish();
        } 
    }
	
	private ISipService service;
	/**
	 * service is set once the bind completes and cleared on disconnect; placeCallWithOption checks
	 * it before dialing.
	 */
	private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ISipService.Stub.asInterface(binder);
            System.out.println("Inside Connection" + service);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
        }
    };
    @Override
    public void placeCall() {
        // Dials delsipnumber, the SIP user of the last tapped row, with no extra call options.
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
     * Place the call to the selected SIP user with the first account.
     */
    private void placeCallWithOption(Bundle b) {

    	System.out.println(service);

        if(service != null)
        {
            Long accountToUse = -1L;
            
            // Uses the first row of the account table; its id decides how the call is routed
            // below.
            Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null,
                    null);
            
            System.out.println("Cursor count"+c.getCount());
            c.moveToFirst();
        	SipProfile acc = new SipProfile(c);
        	c.close();
        	
        	if(acc != null){
        		accountToUse = acc.id;

                String toCall = delsipnumber;
                Log.d("acc Id"+accountToUse,"  Number "+delsipnumber);
                
                // A non-negative id is a SIP account, so the service dials directly. Any other
                // negative id except -1 is an external handler loaded asynchronously, and -1
                // places no call.
                if (accountToUse >= 0) {
                    // It is a SIP account, try to call service for that
                    try {
                        service.makeCallWithOptions(toCall, accountToUse.intValue(), b);
                    } catch (RemoteException e) {
                        Log.e(THIS_FILE, "Service can't be called to make the call");
                    }
                } else if (accountToUse != -1L) {
                    // It's an external account, find correct varianr
                    CallHandlerPlugin ch = new CallHandlerPlugin(getApplicationContext());
                    // The call is placed only once the plugin has finished loading, inside the
                    // onLoad callback.
                    ch.loadFrom(accountToUse, toCall, new CallHandlerPlugin.OnLoadListener() {
                        @Override
                        public void onLoad(CallHandlerPlugin ch) {
                            placePluginCall(ch);
                            
                        }
                    });
                }    
        	}    	
        }
    }

    public void placeVMCall() {
        Long accountToUse = -1L;
        
        // Voicemail follows the same first-account rule as placeCallWithOption.
        Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null,
                null);
        
        System.out.println("Cursor count"+c.getCount());
        c.moveToFirst();
    	SipProfile acc = new SipProfile(c);
    	c.close();
    	
        if(acc != null)
        {
        	
        	accountToUse = acc.id;


            // For a SIP account, the voicemail number is read from the account row; if it is
            // empty, a dialog asks for one and stores it without placing a call.
            if (accountToUse >= 0) {
                // It is a SIP account, try to call service for that
                SipProfile account = SipProfile.getProfileFromDbId(getApplicationContext(), acc.id, new String[] {
                        SipProfile.FIELD_VM_NBR
                });
                // Ensure vm nbr is not null!
                if (! TextUtils.isEmpty(account.vm_nbr)) {
                    try {
                        service.makeCall(account.vm_nbr,(int) acc.id);
                    } catch (RemoteException e) {
                        Log.e(THIS_FILE, "Service can't be called to make the call");
                    }
                }else {
                    final long editedAccId = acc.id;
                    View textEntryView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.alert_dialog_text_entry, null);
                    
                    missingVoicemailDialog = new AlertDialog.Builder(ctx)
                    .setTitle(acc.display_name)
                    .setView(textEntryView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (missingVoicemailDialog == null) {
                                return;
                            }
                            TextView tf = (TextView) missingVoicemailDialog.findViewById(R.id.vmfield);
                            if (tf != null) {
                                String vmNumber = tf.getText().toString();
                                if (!TextUtils.isEmpty(vmNumber)) {
                                    ContentValues cv = new ContentValues();
                                    cv.put(SipProfile.FIELD_VM_NBR, vmNumber);
                                    // Writes the entered number into the account's voicemail field
                                    // through its account URI; the count updated is only logged.
                                    int updated = getApplicationContext().getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, editedAccId), cv, null, null);
                                    Log.d(THIS_FILE, "Updated accounts "+updated);
                                }
                            }
                            missingVoicemailDialog.hide();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            if (missingVoicemailDialog == null) {
                                return;
                            }
                            missingVoicemailDialog.hide();
                        }
                    })
                    .create();
                    missingVoicemailDialog.getWindow().addFlags(LayoutParams.FLAG_DIM_BEHIND);
                    missingVoicemailDialog.show();
                    
                }
            } else if (accountToUse == CallHandlerPlugin.getAccountIdForCallHandler(this, new ComponentName(this, CallHandler.class).flattenToString())) {
                // It's the default GSM account
                TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                // The GSM branch dials the SIM's voicemail number with the system dialer, after
                // telling the SIP service to let that outgoing call pass.
                String vmNumber = tm.getVoiceMailNumber();
                
                if (!TextUtils.isEmpty(vmNumber)) {
                    if (service != null) {
                        try {
                            service.ignoreNextOutgoingCallFor(vmNumber);
                        }catch (RemoteException e) {
                            Log.e(THIS_FILE, "Not possible to ignore next");
                        }
                    }
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", vmNumber, null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }else {
                    missingVoicemailDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.gsm)
                    .setMessage(R.string.no_voice_mail_configured)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (missingVoicemailDialog == null) {
                                return;
                            }
                            missingVoicemailDialog.hide();
                        }
                    })
                    .create();
                    missingVoicemailDialog.getWindow().addFlags(LayoutParams.FLAG_DIM_BEHIND);
                    missingVoicemailDialog.show();
                }
                
            }
        }
    }
    
    private void placePluginCall(CallHandlerPlugin ch) {
        try {
            // The handler's excluded number is registered with the service first, so the SIP layer
            // ignores the outgoing call that the pending intent starts.
            String nextExclude = ch.getNextExcludeTelNumber();
            if (service != null && nextExclude != null) {
                try {
                    service.ignoreNextOutgoingCallFor(nextExclude);
                }catch (RemoteException e) {
                    Log.e(THIS_FILE, "Impossible to ignore next outgoing call", e);
                }
            }
            // Fires the handler's pending intent; if the intent was cancelled, that is only
            // logged.
            ch.getIntent().send();
        }catch (PendingIntent.CanceledException e) {
            Log.e(THIS_FILE, "Pending intent cancelled", e);
        }
    }
    
    /**
	 * background class fro refresh contact
	 */
	
	public class RefreshContact extends AsyncTask<Void, Void, Void>
	{
		 @Override
	        protected void onPreExecute(){
			
		            // Not cancelable, so the dialog stays up until onPostExecute or the error path
		            // dismisses it.
		            super.onPreExecute();
		            
		            // Create a progressdialog
		            pdialog = new ProgressDialog(ctx);
		            // Set progressdialog message
		            pdialog.setCancelable(false);
		            pdialog.setMessage("Refreshing...");

		            // Show progressdialog
		            pdialog.show();

		            
		        }
		 @Override
		protected Void doInBackground(Void... params) 
		 {
			 // These accumulators are appended to below, so they are emptied at the start of each
			 // run.
			 sip_number_pref = "";
		     sip_user_pref = "";
			 fcontact = "";
			try 
			{
				// The current table name is kept so that table can be dropped once the new one is
				// filled.
				String dynamic_table = PreferenceManager.getDefaultSharedPreferences(ctx).getString("dynamic table name", TAG);
				Log.v(TAG, "dynamic table" + dynamic_table);
				// The new table is named TAG, an underscore and a number from 10000 to 29999, for
				// example "allcontact_12345".
				gen = TAG+"_" + gen();
				Log.v(TAG, "get" + gen);
				contact = "CREATE TABLE if not exists '"+gen+"' (id INTEGER PRIMARY KEY AUTOINCREMENT,contact_name TEXT,contact_num TEXT,fav TEXT)";
				
				dbhelp.updatedata(contact);
				
				try
					{ 
					 String[] Favourites = new String[]{ Phone._ID, Phone.NUMBER };
					 // Reads starred phone rows through the activity held in Welcome.ctx; a
					 // failure here is only logged and the refresh continues with no favourites.
					 Cursor fav = ((Activity)Welcome.ctx).managedQuery(Phone.CONTENT_URI, Favourites, Phone.STARRED, null, null);
					 
					 Log.v("sync fav.getCount()", fav.getCount()+"");
					 if(fav.getCount() > 0)
					 {
						 Log.v("sync fav.getCount()", fav.getCount()+"");
					  while (fav.moveToNext()) 
					  {
						  String fphoneNumber = fav.getString(fav .getColumnIndex(Phone.NUMBER));
						  // Favourite numbers are reduced to digits, the same form used for the
						  // device numbers below, so the two can be compared.
						  fphoneNumber = fphoneNumber.replaceAll("\\D", "");
						  fcontact =fcontact+fphoneNumber+",";
						  Log.v(TAG, "fav contact" + fcontact);
					  }
					 }
					 
					}catch(Exception e)
					{
						Log.v(TAG, "contact sync fav" + e.getMessage());
					}
				
				
				
				// Reads every phone row on the device, sorted case-insensitively by display name.
				Cursor cursor = ctx.getContentResolver().query(Phone.CONTENT_URI, null, null,null, "UPPER("+Phone.DISPLAY_NAME + ") ASC");
				
				
				// fetches total number of contacts
				totalcontact = cursor.getCount();
				System.out.println("totalcontact  " + totalcontact);
				
				if (totalcontact != 0) 
				{
					int ij = 0;
					// With no favourites, split gives [""], which can never match a stored number
					// because stored numbers have at least 6 digits.
					if (fcontact.length() > 1) 
					{
						fcontact = fcontact.substring(0,fcontact.length() - 1);
					}
					String[] fav_contacts = fcontact.split(",");
					contactNo = "";
					
					while (cursor.moveToNext()) {
						String phoneNumber = cursor.getString(cursor
								.getColumnIndex(Phone.NUMBER));
						String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
						// Keeps digits only; for example "+1 (555) 010-9999" becomes
						// "15550109999".
						phoneNumber = phoneNumber.replaceAll("\\D", "");// to remove special char
						
						favflag = 0;
						// The favourite flag is stored as the text '0' or '1' in the fav column.
						if (Arrays.asList(fav_contacts).contains(phoneNumber)) 
						{
							favflag = 1;
						}
						

						// Numbers shorter than 6 digits are skipped and never reach the table or
						// the list sent to the server.
						if (phoneNumber.length() >= 6
								&& !phoneNumber.equals("")) {
							if (name.equals("")) {
								name = "Unknown";
							}
							phoneUtil = PhoneNumberUtil.getInstance();
							try 
							{
								// The number is parsed with strcode as the region. On a
								// NumberParseException it is stored unchanged.
								number = phoneUtil
										.parse(phoneNumber, strcode);
								isValid = phoneUtil.isValidNumber(number);
									if (isValid) 
										{
										// With code_length 0 and intcode "0" as set here,
										// substring(0, 0) is "" and never equals intcode, so every
										// valid number gets intcode prepended.
										if (!phoneNumber.substring(0,
												code_length).equals(
												intcode)) 
											{
											phoneNumber = intcode
													+ phoneNumber;
										}
									} 
							
							} 
							
							catch (NumberParseException e) 
							{
								System.err
										.println("NumberParseException was thrown: "
												+ e.toString());
							}

							if (phoneNumber != "")
								contactNo = contactNo + phoneNumber + ",";
							ij++;
							name = name.replace("'", "''");
							
								// The name has its quotes doubled; the number is digits only,
								// optionally with the intcode prefix.
								dbhelp.updatedata("INSERT INTO '" + gen+ "' (contact_name,contact_num,fav)values('" + name+ "','" + phoneNumber+"','"+favflag+"')");

						}
					}
					
					Log.v("after while contact_sync ", "" + contactNo);


					// Drops the trailing comma left by the accumulation loop.
					if (contactNo.charAt(contactNo.length()-1) == ',')
					{
						contactNo = contactNo.substring(0,contactNo.length()-1);
					}
					Log.v("contact_sync total numbers", contactNo);
					// Worked example: "111,222,111" becomes the set [111, 222], whose text "[111,
					// 222]" loses its brackets and spaces to give "111,222".
					contactNo = deDup(contactNo);
					edit = PreferenceManager
							.getDefaultSharedPreferences(ctx).edit();
					// The preference is pointed at the new table before the old one is dropped, so
					// later loads read the new table whether or not the server call below
					// succeeds.
					edit.putString("dynamic table name", gen);
					edit.commit();
					edit.apply();
					dbhelp.updatedata("DROP TABLE '" + dynamic_table + "'");

					
					/**
                     * checking internet availability
                     */
                    if (isNetworkAvailable()) 
                    {
										try 
    					{   
    						// The host comes from the "server" preference, with a fixed default
    						// when none is stored.
    						String url = "https://" + PreferenceManager.getDefaultSharedPreferences(ctx).getString("server", "203.0.113.10") + "/API/get_sip_contact.php";
                            System.out.println(url);
                            responseText = "";
                            // postContacts returns an empty string on a non-200 reply or an I/O
                            // error; building a JSONObject from that throws, which is logged and
                            // leaves the SIP preferences unchanged.
                            responseText =  postContacts(url.trim());
                            System.out.println(responseText);
                            
                            JSONObject jsonObject = new JSONObject(responseText);
                            String status = jsonObject.getString("status");
                            // Only status "1" is used; request.contacts and request.sipuser are
                            // comma lists matched by index.
                            if(status.equals("1"))
                            {
                            	jsonObject.getString("message");
                            	JSONObject requestObj = jsonObject.getJSONObject("request");
                            	
                            		String sip_user = requestObj.getString("sipuser");
        							String sip_contacts = requestObj.getString("contacts");
        							System.out.println(sip_contacts);
        							String cc = "";
        							if(sip_contacts != null)
        							{
        								String[] jjcontact = sip_contacts.split(",");
        								String[] jjSipUser = sip_user.split(",");
        								
        								for(int i = 0; i< jjcontact.length; i++)
        								{
        									// Both sides are cut to digits only, then appended
        									// with a trailing comma, the same form onPostExecute
        									// strips.
        									cc = jjcontact[i].replaceAll("[^0-9]", "");
        									
        									String su = jjSipUser[i].replaceAll("[^0-9]", "");
        									
        									sip_number_pref = sip_number_pref + cc + ",";
        									sip_user_pref = sip_user_pref + su + ",";
        								}
        							}
        							
        							/** Store value in shared preference */
    								edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
    								edit.putString("check service start or not", "1");
    								
    								// For example, an empty contacts string gives just ",", so the
    								// stored lists are kept only when at least one entry came
    								// back.
    								if(sip_number_pref.length() > 1)
    								{
    									edit.putString("siparray", sip_number_pref);
    	    							edit.putString("sipuserarray", sip_user_pref);
    								}
    								
    								
    								
    								/** Store all contact in shared preference for get sip buddies from server */
    								System.out.println("Store contact " + contactNo);
    								// All device numbers are stored for a later request that
    								// fetches SIP buddies.
    								if(contactNo.length() > 1)
    								{
    									edit.putString("all contact for get sipbuddies", contactNo);
    								}
    								edit.commit();
    								edit.apply();
                            	
                            }
            			

    					Log.v("Final test", sip_number_pref);
    					}
    					catch(JSONException e2) 
    					{
    						Log.e(TAG, "Error parsing data " + e2.toString());
    					}
                    } 
                    else
                    {
                        // Toasts must be shown on the UI thread, and doInBackground runs on a
                        // worker thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
					
					

				} 
				else 
				{
					// With no phone rows at all, neither the preferences nor the table name
					// change; only the fields are set to "0".
					sip_number_pref = "0";
					sip_user_pref = "0";
					
				}
				cursor.close();

			} 
			catch (Exception e) 
			{
				// Any other failure ends the refresh early and closes the progress dialog here;
				// onPostExecute checks isShowing before dismissing it again.
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
			}
			flag = 1;
			 return null;
		}
		
		 @Override
		    protected void onPostExecute(Void result) 
		    {
		            super.onPostExecute(result);
		            
		            
		             // Close the progressdialog; the local table is new whether or not the server answered
		            if (pdialog.isShowing()) 
					    {
					    	// The list is reloaded from whichever table the preference names after
					    	// this run.
					    	pdialog.dismiss();
					    }
					new Background_allcontacts().execute();
		        }
	}
	
    /**
     * Random numbers seeded with the current time, used as table name suffix.
     */
    public int gen() {
        // Seeded with the current time, so calls made within the same millisecond return the same
        // value; the result is from 10000 to 29999.
        Random r = new Random(System.currentTimeMillis());
        return r.nextInt(20000) + 10000;
    }
    public int fgen() {
        Random r = new Random(System.currentTimeMillis());
        // Same time seeding as gen, with results from 30000 to 69999.
        return r.nextInt(40000) + 30000;
    }

    public String deDup(String s) {
        // Keeps the first copy of each comma-separated entry in order; the set's "[a, b]" text is
        // turned back into "a,b".
        return new java.util.LinkedHashSet<String>(
                java.util.Arrays.asList(s.split(",")))
                .toString().replaceAll("(^\\[|\\]$)", "").replace(", ", ",");
    }
    public boolean isNetworkAvailable() {
    	ConnectivityManager connectivityManager 
          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    	// True whenever the system reports an active network.
    	return activeNetworkInfo != null;
	}
    
    public String postContacts(String url) 
	{
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		
		List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
		// Sends the field contactNo as the form field "contact", so it must be filled before this
		// method is called.
		param.add(new BasicNameValuePair("contact", contactNo));
			try 
				{
					httpPost.setEntity(new UrlEncodedFormEntity(param));
					HttpResponse response = client.execute(httpPost);
					StatusLine statusLine = response.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					if (statusCode == HttpStatus.SC_OK) 
					{
						HttpEntity entity = response.getEntity();
						InputStream content = entity.getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(content));
						String line;
						while ((line = reader.readLine()) != null) 
						{
							// Response lines are joined without newlines; that is enough for the
							// single JSON object parsed afterwards.
							builder.append(line);
						}
					}
				}
	
				catch (ClientProtocolException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e)
			{
				e.printStackTrace();
			}
		
		return builder.toString();
	}
}
