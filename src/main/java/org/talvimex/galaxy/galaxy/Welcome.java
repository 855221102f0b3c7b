/*
 * Builds the main tabbed screen. It reads the stored name, number, user alias and server address
 * from default shared preferences and shows the name. While four tabs (contacts, recent, messages,
 * call records) are added and three services are started, it fetches the account credit in the
 * background. The credit task posts to the server's show_credit endpoint, parses a JSON array,
 * cuts each credit to two decimals and stores it under "credit". If the request throws, the last
 * stored credit is shown instead. Worker and UI thread exchange results through the activity
 * fields is, result, balance and backgroung_flag.
 */
package org.talvimex.galaxy.galaxy;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.talvimex.galaxy.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Welcome extends TabActivity { 
    TabHost tabHost;
    String Holder_Name;
    /**
     * nam and number hold the stored "fname" and "msidn" preferences and are forwarded to the tabs
     * as intent extras.
     */
    public String Auth_Failure, nam, number;
    TextView tvName, tvBalance, username, credit;
    String responseText = "";
    public String balance = "";
    public String uname = "";
    public String phone_no = "";
    String user_alias = "";
    public String flag = "";
    int i;
    public int id = 0;
    /**
     * Set by the credit task's worker thread once a response body is obtained. It stays null when
     * the request throws before that, which skips reading and parsing.
     */
    InputStream is = null;
    public String result = "";
    /**
     * Set to 1 by the credit task when building or sending the request throws. onPostExecute then
     * shows the stored credit instead of a fetched one.
     */
    public int backgroung_flag = 0;
    public String server_ip = "";
    public ProgressDialog progressDialog;
	/**
	 * Static reference to this activity, set in onCreate; the credit task uses it to reach default
	 * shared preferences.
	 */
	public static Context ctx;
	public static Welcome self;
	private static final String POUND = "\u00a3";
	/**
	 * Currency sign placed in front of the balance in the header text view.
	 */
	public String euro = "\u20ac";
	/**
	 * Editor the credit task uses to store each parsed credit.
	 */
	public SharedPreferences.Editor edit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why the layout is set
        // only after this call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ctx = Welcome.this;
        Log.v("MCRM toolbar", "oncreate...");
        nam = PreferenceManager.getDefaultSharedPreferences(ctx).getString("fname", "");
        number = PreferenceManager.getDefaultSharedPreferences(ctx).getString("msidn", "");
        String notification_flag = PreferenceManager.getDefaultSharedPreferences(ctx).getString("notification_flag", "0");
        Log.v("MCRM toolbar name", "" + nam);
        Log.v("MCRM toolbar number", "" + number);
        Log.v("MCRM toolbar notification flag", "" + notification_flag);

        setContentView(R.layout.main);

        tvName = (TextView) findViewById(R.id.txtviewuname);

        tvBalance = (TextView) findViewById(R.id.textViewBalance);
        tvName.setText(nam);
        credit = tvBalance;
        user_alias = PreferenceManager.getDefaultSharedPreferences(ctx).getString("username", "");
        // A default server address is used when no "server" preference exists; the credit task
        // builds its URL from this value.
        server_ip = PreferenceManager.getDefaultSharedPreferences(ctx).getString("server", "203.0.113.10");
        // Runs asynchronously; the fetched credit reaches the screen through the header text view
        // in onPostExecute, not through the tab extras set below.
        new BackgroundTask().execute();

        tabHost = getTabHost();
        Intent contacts = new Intent(this, Contact_tab.class);
        contacts.putExtra("name", nam);
        contacts.putExtra("balance", balance);
        // The call records tab gets the name and number as "fname" and "msidn", and cdrs reads
        // "msidn" from these extras.
        Intent records = new Intent(this, cdrs.class);
        records.putExtra("fname", nam);
        records.putExtra("msidn", number);
        // Tabs appear in the order they are added: contacts, recent, messages, call records.
        tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator(getString(R.string.contacts)).setContent(contacts));
        tabHost.addTab(tabHost.newTabSpec("recent").setIndicator(getString(R.string.recent)).setContent(new Intent(this, Recent.class)));
        tabHost.addTab(tabHost.newTabSpec("messages").setIndicator(getString(R.string.messages)).setContent(new Intent(this, Messages.class)));
        tabHost.addTab(tabHost.newTabSpec("cdrs").setIndicator(getString(R.string.call_records)).setContent(records));
        // Runs on every creation of this activity. Calling startService on a service that is
        // already running delivers another start request to it and does not create a second
        // instance.
        startService(new Intent(this, ConnectionService.class));
        startService(new Intent(this, Offlinemessage_service.class));
        startService(new Intent(this, Image_sync.class));
        
        // This check only shows a toast; the credit task has already been started and handles a
        // failed request on its own.
        if(!isNetworkAvailable()) {
            Toast.makeText(ctx, "No internet connection", Toast.LENGTH_SHORT).show();
        }
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a first, non-repeated back press finishes the activity and consumes the event; key
        // repeats and other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Performs a blocking GET and returns the body lines joined without separators. A non-200
     * status or an I/O error returns an empty string, so an error looks the same as an empty body.
     * Because it blocks, it belongs on a worker thread.
     */
    public String readUrl(String url) {
        Log.e("data ", "Url " + url);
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
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Returns false when there is no active network; a network that is still connecting counts as
     * available.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Fetches the credit for user_alias. It shows a progress dialog, sends the request and parses
     * on a worker thread, then writes the header text on the UI thread.
     */
    private class BackgroundTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(Welcome.this);
            dialog.setMessage("Sending Request, please wait.");
            // Cancelling only dismisses the dialog; the task is never cancelled and finishes
            // anyway.
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpParams httpParams = new BasicHttpParams();
                httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                // Connecting and waiting for data each get 30 000 ms, so an unreachable server
                // fails the request after about 30 s instead of leaving the task hanging.
                httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000); // timeout for time to connect to server
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000); // timeout for time to connect to server
                HttpConnectionParams.setSoTimeout(httpParams, 30000); // timeout for waiting for data
                HttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
                // user_alias is URL-encoded into the query string, and the POST carries no body.
                // An encoding failure lands in the catch below like a network error.
                HttpPost httpPost = new HttpPost("http://" + server_ip + "/sip_chat_api/show_credit.php?useralias="
                        + URLEncoder.encode(user_alias, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
            } catch (Exception e) {
                // Any failure up to getting the content stream marks the request as failed; is
                // then stays null and parsing is skipped.
                backgroung_flag = 1;
            }
            if (is != null) {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();
                    // Each line is kept with a trailing newline, which JSON parsing ignores as
                    // whitespace.
                    result = sb.toString();
                } catch (Exception e) {
                    // A read failure leaves result at its previous value, initially empty, and an
                    // empty string then fails JSON parsing below.
                    Log.e("log_tag888", "Error converting result " + e.toString());
                }
                //parse json data
                try {
                    // Expects a JSON array of objects, each with a "credit" field. With several
                    // elements the last one wins, because each overwrites balance and the stored
                    // preference.
                    JSONArray jArray = new JSONArray(result);
                    for (int i = 0; i < jArray.length(); i++){
                        JSONObject json_data = jArray.getJSONObject(i);
                        String crdt = json_data.getString("credit");
                        // keep two decimal places
                        crdt = (crdt.contains(".") ? crdt : crdt + ".") + "00";
                        // Pads to at least two decimals, then cuts to exactly two by truncating,
                        // not rounding. "12" becomes "12.00" and stays "12.00"; "12.5" becomes
                        // "12.500", then "12.50"; "12.345" becomes "12.34500", then "12.34".
                        crdt = crdt.substring(0, crdt.indexOf(".")+3);
                        balance = crdt;
                        edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                        edit.putString("credit", balance);
                        // commit writes synchronously, which does not block the UI here because
                        // this loop runs on the worker thread.
                        edit.commit();
                        edit.apply();
                    }
                } catch (JSONException e) {
                    Log.e("log_tag999", "Error parsing data " + e.toString());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread, so it may touch the dialog and the text view.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // A failed request shows the stored credit, or 0.00 if none was ever stored. A
            // response whose body could not be parsed leaves balance unchanged, initially empty,
            // so only the euro sign is shown.
            if(backgroung_flag==1)
            {
                // request failed, show the last stored credit
                balance = PreferenceManager.getDefaultSharedPreferences(ctx).getString("credit", "0.00");
                euro = "\u20ac";
                credit.setText("" + euro + balance);
            }
            else{
                euro = "\u20ac";
                credit.setText("" + euro + balance);
            }

            super.onPostExecute(result);
        }
    }

}
