/*
 * Shows call records for a date range. The from and to fields start at today's date, and tapping
 * them opens date pickers that change only the text. The search button, like onCreate, turns the
 * texts into whole-day bounds and starts a background request to the server's cdrs endpoint with
 * the stored username. The raw response is kept in responseText. Back on the UI thread,
 * setDataInTable either shows a "No record found" alert and hides the list, or passes the "result"
 * array to cdrsAdapter. The bounds survive recreation through the saved instance state, and back
 * sends the user to the home screen.
 */
package org.talvimex.galaxy.galaxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.talvimex.galaxy.R;
import org.json.JSONArray;
import org.json.JSONObject;

public class cdrs  extends Activity implements View.OnClickListener{
	
	 /**
	  * Dialog ids passed to showDialog and matched in onCreateDialog.
	  */
	 static final int FROM_DATE_DIALOG_ID = 100;
	 static final int TO_DATE_DIALOG_ID = 101;
	 String balance;
	private TextView fromDate;
	private TextView toDate;
	private Button btn_search;
	private TableLayout myLayout2;
	private TableRow row;
	private Calendar cal;
	/**
	 * Date a picker opens on. Each selection in either picker overwrites it, so the next picker
	 * starts from the last chosen date; onCreate sets it to today.
	 */
	private int day,month,year;
	private ListView listCdrs;
	private String startDate;
	private String endDate;
	private Context context = this;
	
	String nam,number,username;
	String Mnumber;
    String responseText = "";
    boolean isSearchButton = false;
    String Auth_Failure;
    String api_ip = "";
    /**
     * Name of the private preference file that getpreference reads.
     */
    private static final String WIZARD_PREF_NAME = "Register Preference";
    SharedPreferences sh_pref_cal;
    /**
     * Whole-day query bounds such as the date text plus " 00:00:00". They are rebuilt from the
     * text fields on each search and kept across recreation.
     */
    String from_date = "", to_date = "";

	static  int textViewCount = 7;
	static String headers[] = {"Date", "CallerId", "Destination", "Duration", "Debit", "Disposition", "Calltype"};
	/**
	 * JSON keys in column order. cdrsAdapter reads records by index 0 to 6 into this array, so
	 * reordering it changes which key fills which row view.
	 */
	static String fields[] = {"callstart", "callerid", "notes", "billseconds", "debit", "disposition", "calltype"};
	
	TextView textViewArray[] = new TextView[textViewCount];  

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getpreference();
		// Requested before setContentView, as window features must be.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cdrs);
		username = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "");
		
		 // Requires the starting intent to carry extras, as Welcome's call records tab supplies
		 // with fname and msidn; only msidn is kept, in Mnumber.
		 Bundle extras = getIntent().getExtras();       
	    	extras.getString("fname");
	        Mnumber = extras.getString("msidn");
	    
	        
	    fromDate = (TextView)findViewById(R.id.edit_date1_th);
		toDate = (TextView)findViewById(R.id.edit_date2_th);
		btn_search = (Button)findViewById(R.id.btn_search_th);
		listCdrs = (ListView) findViewById(R.id.listCdrs);
		
		fromDate.setOnClickListener(this);
		toDate.setOnClickListener(this);
		btn_search.setOnClickListener(this);
		
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		
		// Today's date, zero-padded. The pickers write month and day without padding (month 3, day
		// 5 appear as 3/5, not 03/05), and both forms are sent to the server as they are.
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		String formattedDate = df.format(c.getTime());
		

        fromDate.setText(formattedDate);
        toDate.setText(formattedDate);

        // Appending 00:00:00 and 23:59:59 makes the range include both whole days, so on first
        // load it covers today only.
        from_date = fromDate.getText().toString() + " 00:00:00";
        to_date = toDate.getText().toString() + " 23:59:59";
        
        // The first load runs without pressing search.
        new BackgroundTask().execute();
		
	}
	
	 /**
	  * Blocking GET that returns the body lines concatenated without separators. A non-200 status
	  * or an I/O error gives an empty string, which setDataInTable then fails to parse. A new
	  * client is made on every call and its connection manager is shut down afterwards.
	  */
	 private String readUrl(String url) {
		  	StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			try {
				  HttpResponse response = client.execute(httpGet);
				  StatusLine statusLine = response.getStatusLine();
				  int statusCode = statusLine.getStatusCode();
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
				} catch (ClientProtocolException e) {
				  e.printStackTrace();
				} catch (IOException e) {
				  e.printStackTrace();
				}
				client.getConnectionManager().shutdown();
				return builder.toString(); 
		  }
	 
	 @Override
		public void onClick(View v) {
			// Views are matched by identity. A picked date only changes the text; the search
			// branch re-derives the bounds from it.
			if (v == fromDate) {
				showDialog(FROM_DATE_DIALOG_ID);
			} else if (v == toDate) {
				showDialog(TO_DATE_DIALOG_ID);
			} else if (v == btn_search) {
				isSearchButton = true;
				String info=
		    			"From Date :::: "+fromDate.getText()+
		    			"To Date :::: "+toDate.getText();
		    	System.out.println(info);
                from_date = fromDate.getText().toString() + " 00:00:00";
                to_date = toDate.getText().toString() + " 23:59:59";
				new BackgroundTask().execute();

			}
		}

	    
	    /**
	     * DatePicker months are zero-based, so month + 1 is written; startDate and endDate receive
	     * the same text with a trailing space.
	     */
	    DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int selectedYear,
					int selectedMonth, int selectedDay) {
				year = selectedYear;
				  month = selectedMonth;
				  day = selectedDay;
			
				  fromDate.setText(new StringBuilder().append(year)
					        .append("/").append(month + 1).append("/").append(day)); 
				  startDate = year+"/"+(month+1)+"/"+day+" ";
					
			}
			
		};
		DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int selectedYear,
					int selectedMonth, int selectedDay) {
				year = selectedYear;
				  month = selectedMonth;
				  day = selectedDay;
			
				  toDate.setText(new StringBuilder().append(year)
					        .append("/").append(month + 1).append("/").append(day)); 
				  endDate = year+"/"+(month+1)+"/"+day+" ";
					
			}
			
		};

		 @Override
		protected Dialog onCreateDialog(int id) {
			  switch (id) {
		    case FROM_DATE_DIALOG_ID:
		     // Built on the parent activity's context, the tab host that embeds this screen. An
		     // unknown id falls through to null.
		     return new DatePickerDialog(getParent(), fromDateListener, year, month, day);
		    case TO_DATE_DIALOG_ID:
			     return new DatePickerDialog(getParent(), toDateListener, year, month, day);
		    }
	      return null;
		}

		 /**
		  * Runs the records request off the UI thread and leaves the raw text in responseText for
		  * setDataInTable.
		  */
		 private class BackgroundTask extends AsyncTask<Void, Void, Void> {

		        private ProgressDialog dialog;

		        @Override
		        protected void onPreExecute() {
		        }
		        

		        @Override
		        protected Void doInBackground(Void... params) {
		            try {
		            	String d1 = URLEncoder.encode(from_date, "utf-8");
		            	String d2 = URLEncoder.encode(to_date, "utf-8");
		            	// The server address is read from default preferences, not from api_ip.
		            	// All three parameters are URL-encoded, so the space and colons in each
		            	// bound are escaped.
		            	String url = "http://" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("server", "203.0.113.10") + "/API/cdrs.php?username=" + URLEncoder.encode(username, "utf-8") + "&from_date="+d1+"&to_date="+d2;
	            		System.out.println(url);
	            		// Cleared before the request so a failed call does not reuse an earlier
	            		// search's response.
	            		responseText = "";
	            		responseText = readUrl(url.trim());
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
				return null;

		        }

		        @Override
		        protected void onPostExecute(Void result) {
		            try {
		            	// onPostExecute already runs on the UI thread, where runOnUiThread
		            	// executes the runnable immediately.
		            	cdrs.this.runOnUiThread(new Runnable() {
		    				public void run() {
		    					setDataInTable();
		    				}
		    			});   
		            } catch (Exception e) {
						try {
							e.printStackTrace();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
		            }
		        }
		    }

		 private void setDataInTable() {
        	try {
				Log.e("","setDataInTable "+responseText);
				// Expects an object with a "message" field. An empty response, malformed JSON or a
				// missing field throws and is only logged, and the list stays as it was.
				JSONObject jsonObject = new JSONObject(responseText);
				System.out.println("jsonObject::::"+jsonObject);
				String message = jsonObject.getString("message");
				System.out.println("message::::"+message);
				// A case-insensitive match on this exact text marks the empty case; any other
				// message is treated as success.
				if (message.equalsIgnoreCase("No record found")) {
					
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							context);
					alertDialogBuilder.setTitle("No Record Found!");
					alertDialogBuilder
					.setMessage("Sorry!")
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							dialog.cancel();                                      
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					
					listCdrs.setVisibility(View.GONE);
					
					
				} else {
					// optJSONArray gives null if "result" is missing or not an array.
					JSONArray jsonMainNode = jsonObject.optJSONArray("result");
					listCdrs.setVisibility(View.VISIBLE);
					cdrsAdapter adapter = new cdrsAdapter(getApplicationContext(),
							jsonMainNode);
					listCdrs.setAdapter(adapter);
					return;
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
				
	
			}
        
        }
        
        /**
         * Loads APIIP from the private preference file into api_ip, which is only printed.
         */
        private void getpreference(){
        	
        	sh_pref_cal = getSharedPreferences(WIZARD_PREF_NAME, MODE_PRIVATE);
        	
        	api_ip = sh_pref_cal.getString("APIIP", "");
        	
        	System.out.println(api_ip);
        	
        }
        
        
        
        /**
         * Back starts the home screen in a new task instead of finishing, so this activity and its
         * tab host stay in place.
         */
        @Override
        public void onBackPressed() {
        	  // go to the home screen instead of closing
        	  Intent intent = new Intent(Intent.ACTION_MAIN);
        	    intent.addCategory(Intent.CATEGORY_HOME);
        	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	    startActivity(intent);
         }
       

        

        @Override
		public void onSaveInstanceState(Bundle savedInstanceState){

			super.onSaveInstanceState(savedInstanceState);
			
			// Only the full bounds are saved; the text fields are rebuilt from them on restore.
			savedInstanceState.putString("from_date", from_date);
			savedInstanceState.putString("to_date", to_date);
			
		}
        
        @Override
        public void onRestoreInstanceState(Bundle savedInstanceState){

            super.onRestoreInstanceState(savedInstanceState);
            from_date = savedInstanceState.getString("from_date");
            to_date = savedInstanceState.getString("to_date");
            // Splitting at the space drops the time, so each text field gets back its date-only
            // form. This runs after onCreate, so these values replace the today's date set there.
            String from1[] = from_date.split(" ");
            String to1[] = to_date.split(" ");
            fromDate.setText(from1[0]);
            toDate.setText(to1[0]);
         }


	 }
