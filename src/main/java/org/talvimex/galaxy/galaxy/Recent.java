/*
 * Shows the app's call log as a list with one row per called number. The rows come from a grouped
 * query on the calllog table, and names come from the app's own contact table. Background_recent
 * is started by getdata on create, on restart and after a contact is added; it reloads the
 * number-to-name map and fills logadaptor, the list of row maps behind Calllogadaptor.
 * getdata_without_phone_update rebuilds the rows from the map that is already loaded. A long press
 * copies the row's values into the c* fields and offers adding the number as a contact or deleting
 * its entries; the delete button and the menu item clear the whole log after a confirm dialog.
 */
package org.talvimex.galaxy.galaxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talvimex.galaxy.R;

public class Recent extends Activity {
	/**
	 * sip_number_pref holds the comma-separated "siparray" preference, with "0" as the default. It
	 * is passed to every Calllogadaptor and is searched by getsiptype.
	 */
	public String name = "", number = "", sip_number_pref = "";
	public HashMap<String, Object> hashmap;
	/**
	 * Written only by getsiptype: 1 when the number was found in the SIP list, else 0.
	 */
	public int flag = 0;
	public String siptype = "", getdura = "";
	/**
	 * Time parsed from the current row. The same field is reused for every row.
	 */
	public Date d;
	public Context ctx;
	public ImageView no_calllog;
	public ListView exlist;
	public Button delete;
	public DatabaseHelper dbhelp;
	public Cursor cursor, getcontact;
	/**
	 * Maps a digits-only contact number to its contact name. It is filled in onPostExecute, and
	 * getdata_without_phone_update reads it without reloading.
	 */
	public Map<String, String> map;
	/**
	 * Backs the list view. Each element is one row keyed by the constants below; position N in the
	 * list is row N of the adapter.
	 */
	private ArrayList<HashMap<String, Object>> logadaptor;
	private static final String TYPE = "type";
	private static final String TIME = "time";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String DURATION = "duration";
	private static final String COUNT = "count";
	private static final String IMAGE = "img";
	/**
	 * REALTIME keeps the raw call_time text, while TIME holds the reformatted text shown in the
	 * row.
	 */
	private static final String REALTIME = "realtime";
	public static final int CLEAR_CALLLOG = 2;
	public static final int FIRST_MENU_ID = Menu.FIRST;
	/**
	 * These fields hold the long-pressed row so the dialog callbacks, which run later, can still
	 * read its values.
	 */
	public String cnum = "", cname = "", ctime = "", title = "", getname = "";
	public String ctype = "", cdura = "";
	public String warningMsg = "Are you sure you want to clear the call log?";
	public String addname = "", addnum = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.recent);
		Log.v("recent", "oncreate");

		// finish() only schedules closing the activity; the rest of onCreate still runs.
		if (PreferenceManager.getDefaultSharedPreferences(ctx).getString(
				"ofmessage", "0").equals("1")) {
			finish();
		}

		exlist = (ListView) findViewById(R.id.listview_calllog);
		exlist.setDivider(this.getResources().getDrawable(R.color.grey_value));
		exlist.setFastScrollEnabled(true);
		exlist.setScrollingCacheEnabled(true);
		exlist.setDividerHeight(2);
		delete = (Button) findViewById(R.id.btndel);
		no_calllog = (ImageView) findViewById(R.id.imgbtn_no_calllog);
		logadaptor = new ArrayList<HashMap<String, Object>>();
		sip_number_pref = PreferenceManager.getDefaultSharedPreferences(ctx).getString(
				"siparray", "0");

		dbhelp = new DatabaseHelper(ctx);
		map = new HashMap<String, String>();
		// Runs Background_recent, which loads the contact map and then the rows.
		getdata();

		exlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// arg2 is the clicked position, which indexes logadaptor directly because the
				// adapter is built on that same list.
				HashMap<String, Object> hm1 = logadaptor.get(arg2);
				ctime = (String) hm1.get(REALTIME);
				cname = (String) hm1.get(NAME);
				cnum = (String) hm1.get(NUMBER);
				ctype = (String) hm1.get(TYPE);
				cdura = (String) hm1.get(DURATION);
				List<String> listItems = new ArrayList<String>();

				// "Unknown" is the placeholder set when no contact name matched, so only those
				// rows offer add-to-contacts.
				if (cname.equals("Unknown")) {
					title = cnum;
					listItems.add(getString(R.string.add_to_contacts));
					listItems.add(getString(R.string.delete_log));
				} else {
					title = cname;
					listItems.add(getString(R.string.view_contact));
					listItems.add(getString(R.string.delete_log));
				}

				final CharSequence[] items = listItems
						.toArray(new CharSequence[listItems.size()]);
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(title);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {

						// The choice is matched by its label text, so the menu order can change
						// without breaking this branch.
						String selecteditem = (String) items[item];
						if (selecteditem.equals(getString(R.string.add_to_contacts))) {

							addtocontact(cnum);

						} else if (selecteditem.equals(getString(R.string.delete_log))) {

							// Single quotes are doubled so the number fits inside the SQL literal.
							// This removes every entry for the number, which fits the grouping by
							// call_num. The reload then reuses the current name map.
							dbhelp.updatedata("DELETE FROM calllog where call_num='"
									+ cnum.replace("'", "''") + "'");
							getdata_without_phone_update();
						} 
						else {
							// The view-contact choice only sets siptype: "MCRM" when the number is
							// in the SIP list, otherwise empty.
							if (getsiptype(cnum) == 1) {
								siptype = "MCRM";
							} else {
								siptype = "";
							}
						}

					}
				});
				final AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		});

		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no rows there is nothing to clear, so no dialog is shown.
				if (logadaptor.size() > 0) {
					delete_log();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, CLEAR_CALLLOG, 0, R.string.clear_all).setIcon(
				android.R.drawable.ic_menu_call);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		// The clear-all item is rebuilt each time the menu opens, and only while rows exist. An
		// empty log gives an empty menu.
		if (logadaptor.size() > 0) {
			menu.clear();
			menu.add(0, CLEAR_CALLLOG, 0, R.string.clear_all).setIcon(
					android.R.drawable.ic_menu_call);
		} else {
			menu.clear();
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case CLEAR_CALLLOG:
			delete_log();
			break;

		}

		return result;
	}

	private void delete_log() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Detaches the adapter and empties the backing list before the table rows
						// are deleted. The empty-log image then replaces the list.
						exlist.setAdapter(null);
						logadaptor.clear();
						dbhelp.updatedata("DELETE FROM calllog");
						exlist.setVisibility(View.GONE);
						no_calllog.setVisibility(View.VISIBLE);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.setMessage(R.string.clear_calllog);
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void addtocontact(String cnum) {
		addnum = cnum;
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setIcon(R.drawable.im);
		alert.setTitle(title);
		alert.setMessage(R.string.enter_uname);
		final EditText input = new EditText(ctx);
		alert.setView(input);
		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						getname = input.getText().toString();
						// An empty name is rejected. "Unknown" is rejected too, because a contact
						// stored under that name would still look unmatched.
						if (getname.equals("") || getname.equals("Unknown")) {

							Toast.makeText(ctx,
									getString(R.string.enter_correct_name), Toast.LENGTH_LONG)
									.show();
						} else {
							String DisplayName = getname;
							String MobileNumber = addnum;
							ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

							// This creates a raw contact with a null account type and name. The
							// data rows below attach to it.
							ops.add(ContentProviderOperation
									.newInsert(
											ContactsContract.RawContacts.CONTENT_URI)
									.withValue(
											ContactsContract.RawContacts.ACCOUNT_TYPE,
											null)
									.withValue(
											ContactsContract.RawContacts.ACCOUNT_NAME,
											null).build());

							// getText().toString() never returns null, so this row and the phone
							// row are always added.
							if (DisplayName != null) {
								// The back reference to operation 0 fills RAW_CONTACT_ID with the
								// id of the raw contact inserted first in this batch.
								ops.add(ContentProviderOperation
										.newInsert(
												ContactsContract.Data.CONTENT_URI)
										.withValueBackReference(
												ContactsContract.Data.RAW_CONTACT_ID,
												0)
										.withValue(
												ContactsContract.Data.MIMETYPE,
												ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
										.withValue(
												ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
												DisplayName).build());
							}

							if (MobileNumber != null) {
								ops.add(ContentProviderOperation
										.newInsert(
												ContactsContract.Data.CONTENT_URI)
										.withValueBackReference(
												ContactsContract.Data.RAW_CONTACT_ID,
												0)
										.withValue(
												ContactsContract.Data.MIMETYPE,
												ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
										.withValue(
												ContactsContract.CommonDataKinds.Phone.NUMBER,
												MobileNumber)
										.withValue(
												ContactsContract.CommonDataKinds.Phone.TYPE,
												ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
										.build());
							}

							try {
								ContentResolver resolver = Recent.this
										.getContentResolver();
								// If the batch throws, control goes to the catch and the app's own
								// table insert is skipped.
								resolver.applyBatch(
										ContactsContract.AUTHORITY, ops);
								String dynamic_table = PreferenceManager
										.getDefaultSharedPreferences(ctx)
										.getString("dynamic table name",
												"allcontact");
								
								 // Doubling quotes keeps the SQL literal valid. For example,
								 // O'Neil becomes O''Neil.
								 DisplayName = DisplayName.replace("'","''");
								// The table name comes from the "dynamic table name" preference,
								// with "allcontact" as the default. Background_recent reads its
								// names from the same table.
								String query = "INSERT into '"
										+ dynamic_table
										+ "'(contact_name,contact_num)Values('"
										+ DisplayName + "','" + MobileNumber.replace("'", "''")
										+ "')";
								dbhelp.updatedata(query);
								// Reloads everything so the new name replaces "Unknown" in the
								// list.
								getdata();
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(ctx,
										"Exception: " + e.getMessage(),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
		alert.show();
	}

	private void getdata() {
		new Background_recent().execute();

	}

	private void getdata_without_phone_update() {
		// One row per call_num, ordered by descending id. count(id) is the number of calls, and
		// the row shows it as "(3)".
		String str = "select count(id),call_num,call_type,call_time,call_duration from calllog group by call_num order by id desc";
		cursor = dbhelp.fetchcalllog(str);

		if (cursor.getCount() > 0) {
			exlist.setVisibility(View.VISIBLE);
			no_calllog.setVisibility(View.GONE);
			logadaptor.clear();

			cursor.moveToFirst();
			while (!(cursor.isAfterLast())) {

				hashmap = new HashMap<String, Object>();
				hashmap.put(COUNT, "(" + cursor.getString(0) + ")");

				String number = cursor.getString(1);
				hashmap.put(NUMBER, number);
				// Map keys keep only digits. A call_num that contains any non-digit, such as "+",
				// finds no name and shows "Unknown".
				String getname = map.get(cursor.getString(1).toString());

				if (getname == null) {
					getname = "Unknown";
				} else if (getname.equals("")) {
					getname = "Unknown";
				}
				hashmap.put(NAME, getname);
				hashmap.put(TYPE, cursor.getString(2));
				hashmap.put(REALTIME, cursor.getString(3));
				String gettime = cursor.getString(3);
				// call_time must contain a comma, or indexOf returns -1 and substring throws. The
				// part before the comma is reformatted and the rest, comma included, is appended.
				// For example, "14:05:09,x" becomes "02:05 PM,x".
				String nexttime = gettime.substring(gettime.indexOf(','),
						gettime.length());
				gettime = gettime.substring(0, gettime.indexOf(','));
				DateFormat f1 = new SimpleDateFormat("HH:mm:ss");

				// On a ParseException, d keeps the time from the previous row. That value is then
				// formatted instead.
				try {
					d = f1.parse(gettime);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				DateFormat f2 = new SimpleDateFormat("hh:mm aa");
				String ss1 = f2.format(d);
				hashmap.put(TIME, ss1 + nexttime);

				long secondInSeconds = 1;
				long minuteInSeconds = secondInSeconds * 60;
				long hourInSeconds = minuteInSeconds * 60;
				// call_duration must hold a whole number of seconds, or parseLong throws
				// NumberFormatException.
				long diff = Long.parseLong(cursor.getString(4));

				long elapsedHours = diff / hourInSeconds;
				diff = diff % hourInSeconds;
				long elapsedMinutes = diff / minuteInSeconds;
				diff = diff % minuteInSeconds;
				long elapsedSeconds = diff / secondInSeconds;
				String hh = getvalue(elapsedHours);
				String mm = getvalue(elapsedMinutes);
				String ss = getvalue(elapsedSeconds);
				getdura = hh + ":" + mm + ":" + ss;

				hashmap.put(DURATION, getdura);
				logadaptor.add(hashmap);
				exlist.setAdapter(new Calllogadaptor(logadaptor,
						ctx, sip_number_pref));
				cursor.moveToNext();
			}

		} else {
			logadaptor.clear();
			Toast.makeText(this, getString(R.string.no_calllog),
					Toast.LENGTH_SHORT).show();
			exlist.setVisibility(View.GONE);
			no_calllog.setVisibility(View.VISIBLE);

		}
		// The cursor is closed on both the full and the empty branch.
		cursor.close();
	}

	private String getvalue(long tm) {
		String var = String.valueOf(tm);
		// Pads to at least two digits: 5 becomes "05", while 123 stays "123".
		if (var.length() < 2) {
			var = "0" + var;
		}
		return var;
	}

	public int getsiptype(String rnumber) {
		flag = 0;
		// Each entry must equal the number exactly. With the list "111,222", "222" returns 1 and
		// "22" returns 0.
		String[] sip = sip_number_pref.split(",");
		for (int j = 0; j < sip.length; j++) {
			if (rnumber.equals(sip[j])) {
				flag = 1;
				break;
			}
		}
		if (flag == 1) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	protected void onRestart() {
		Log.v("Recent", "restart");
		super.onRestart();
		// Same preference check as onCreate. Otherwise returning to the screen reloads the contact
		// map and the rows.
		if (PreferenceManager.getDefaultSharedPreferences(ctx).getString(
				"ofmessage", "0").equals("1")) {
			finish();
		} else
			getdata();
	}

	public class Background_recent extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			// The dialog is attached to getParent(), the activity that contains this one.
			// setCancelable lets the user close it with back.
			progressDialog = ProgressDialog.show(getParent(),
					getString(R.string.please_wait),
					getString(R.string.retrieving), true);
			progressDialog.setCancelable(true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Nothing runs off the main thread; all querying happens in onPostExecute.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			String str = "select count(id),call_num,call_type,call_time,call_duration from calllog group by call_num order by id desc";
			cursor = dbhelp.fetchcalllog(str);
			String dynamic_table = PreferenceManager.getDefaultSharedPreferences(
					ctx).getString("dynamic table name", "allcontact");
			if (cursor.getCount() > 0) {
				exlist.setVisibility(View.VISIBLE);
				no_calllog.setVisibility(View.GONE);
				logadaptor.clear();
				// Names come from the table named by the same preference that addtocontact writes
				// to.
				getcontact = dbhelp
						.fetchcalllog("select contact_name,contact_num  from '"
								+ dynamic_table + "' order by contact_name DESC");
				map.clear();
				while (getcontact.moveToNext()) {

					String phoneno = getcontact.getString(1);
					// Strips every non-digit, so "+1 (555) 010" is stored under the key "1555010".
					phoneno = phoneno.replaceAll("\\D", "");
					String phonename = getcontact.getString(0);
					// A number with no digits is skipped, so the empty string never becomes a key.
					if (!(phoneno.equals("")))
						map.put(phoneno, phonename);
				}
				getcontact.close();
				cursor.moveToFirst();
				while (!(cursor.isAfterLast())) {

					hashmap = new HashMap<String, Object>();
					hashmap.put(COUNT, "(" + cursor.getString(0) + ")");

					String number = cursor.getString(1);
					hashmap.put(NUMBER, number);
					String getname = map.get(cursor.getString(1).toString());

					if (getname == null) {
						getname = "Unknown";
					} else if (getname.equals("")) {
						getname = "Unknown";
					}
					hashmap.put(NAME, getname);
					hashmap.put(TYPE, cursor.getString(2));
					hashmap.put(REALTIME, cursor.getString(3));
					String gettime = cursor.getString(3);
					String nexttime = gettime.substring(gettime.indexOf(','),
							gettime.length());
					gettime = gettime.substring(0, gettime.indexOf(','));
					DateFormat f1 = new SimpleDateFormat("HH:mm:ss");

					try {
						d = f1.parse(gettime);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					DateFormat f2 = new SimpleDateFormat("hh:mm aa");
					String ss1 = f2.format(d);
					hashmap.put(TIME, ss1 + nexttime);

					// The unit is one second, so call_duration is taken as seconds.
					// For example, 3725 becomes 01:02:05. Hours are not capped, so 100
					// hours shows as "100".
					long secondInSeconds = 1;
					long minuteInSeconds = secondInSeconds * 60;
					long hourInSeconds = minuteInSeconds * 60;
					long diff = Long.parseLong(cursor.getString(4));
					long elapsedHours = diff / hourInSeconds;
					diff = diff % hourInSeconds;
					long elapsedMinutes = diff / minuteInSeconds;
					diff = diff % minuteInSeconds;
					long elapsedSeconds = diff / secondInSeconds;
					String hh = getvalue(elapsedHours);
					String mm = getvalue(elapsedMinutes);
					String ss = getvalue(elapsedSeconds);
					getdura = hh + ":" + mm + ":" + ss;

					hashmap.put(DURATION, getdura);
					logadaptor.add(hashmap);
					exlist.setAdapter(new Calllogadaptor(
							logadaptor, ctx, sip_number_pref));
					cursor.moveToNext();
				}
			} else {
				Toast.makeText(Recent.this, getString(R.string.no_calllog),
						Toast.LENGTH_SHORT).show();
				exlist.setVisibility(View.GONE);
				no_calllog.setVisibility(View.VISIBLE);

			}
			cursor.close();

			// The dialog may already have been dismissed by the user, since it is cancelable.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// drop duplicate entries while keeping their order
			Set<HashMap<String, Object>> unique = new LinkedHashSet<HashMap<String, Object>>(
					logadaptor);
			// logadaptor now points to a new list. The long-click handler and the menu read the
			// field, so they use this list.
			logadaptor = new ArrayList<HashMap<String, Object>>(unique);
			exlist.setAdapter(new Calllogadaptor(logadaptor, ctx, sip_number_pref));
			exlist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			super.onPostExecute(result);
		}
	}
	ProgressDialog progressDialog;
	// Back goes to the home screen instead of closing this activity
	@Override
	public void onBackPressed() {
		// The new-task flag is set on the intent that starts the home screen.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

	}

	
	@Override
	protected void onDestroy() {
		Log.v("RECENT", "in destroy");
		
		super.onDestroy();
	}
}
