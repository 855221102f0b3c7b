/*
 * Shows the list of active chats by joining message rows from dbhelp with the contacts whose
 * digits match a comma-separated list of SIP numbers kept in shared preferences. onCreate and
 * onResume choose between the chat views and a fallback layout from the GlobalClass chat flag.
 * onResume also wires the listeners, counts the status=1 rows of active_chat and starts both
 * Background_message and a 5-second Timer. The Timer rebuilds the list whenever that count
 * changes, and onPause cancels it. A tap opens XMPPClient for a row, a long press clears one
 * contact's history, and the menu or delete button clears everything.
 */
package org.talvimex.galaxy.galaxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.talvimex.galaxy.R;
import org.talvimex.galaxy.api.GlobalClass;

/**
 * <p>
 * This Class is call to shown history of MESSAGES.
 * </p>
 *
 */

public class Messages extends Activity {

    /**
     * Rows the adapter shows; each map holds NAME, NUMBER, MSG, TIME and SIP_USER. onPostExecute
     * replaces it with a deduplicated copy. The click listeners read this field by position, so it
     * must match what the adapter was given.
     */
    private ArrayList<HashMap<String, Object>> ActiveChats;
    public ActiveChatsAdapter adapter;
    public ImageView compose_msg;
    public Cursor cursor;
    public Cursor getcontact;
    public String mname = "";
    public String hmuname = "";
    public String hmunumber = "";
    public String mnumber = "";
    public Button msg_delete;
    public DatabaseHelper dbhelp;
    public Context ctx;
    public Map<String, String> map;
    public HashMap<String, Object> hashmap;
    public String KEY_DATE_TIME = "last_chat_time";
    public String warningMsg = "Are you sure to clear all chat session ?";
    public String chat_warningMsg = "This Contact does not have Unit-Talk.Press continue to place a regular call through your carrier.To place a free call and message this contact must have Unit-Talk installed.";
    public Timer timer;
    RelativeLayout relativeLayout1, relativeLayout2;
    /**
     * Passed to ActiveChatsAdapter on every rebuild; no code in this class changes it from 0.
     */
    public int setflag = 0;
    public int msgcountflag = 0;
    public ListView list_active_chats;
    /**
     * Number of status=1 active_chat rows seen at the last check. The Timer compares it with a
     * fresh count to decide between a full rebuild and getdata.
     */
    public int lastcount = 0, nextcount = 0;
    ProgressDialog progressDialog;
    /**
     * Comma-separated lists read from the "siparray" and "sipuserarray" preferences; entries are
     * paired by index, so the n-th number belongs to the n-th user.
     */
    String sip_number_pref = "";
    String sip_user_pref = "";

    public static final String VAL_PREF_SIPONLY = "SIPONLY";
    public static final String VAL_PREF_PSTN = "PSTN";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String TIME = "time";
    private static final String NOTIF = "notif";
    private static final String MSG = "msg";
    public static final String SIP_USER = "sip_user";
    public static final String CHAT_NAME = "chat_name";
    public static final String CHAT_NO = "chat_no";
    /**
     * Contacts whose digits match a stored SIP number, each as CHAT_NAME, CHAT_NO and SIP_USER;
     * rebuilt on every Background_message run.
     */
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();


    public static final int FIRST_MENU_ID = Menu.FIRST;
    /**
     * Menu.FIRST is 1, so COMPOSE_MSG is 5 and DELETE_CHAT is 2; onOptionsItemSelected and
     * onPrepareOptionsMenu switch on these ids.
     */
    public static final int COMPOSE_MSG = FIRST_MENU_ID + 4;
    public static final int DELETE_CHAT = FIRST_MENU_ID + 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v("messages", "on create");
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ctx = this;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String msg = pref.getString("ofmessage", "0");
        // finish() only schedules the close, so the rest of onCreate still runs and the views
        // below are still looked up.
        if (msg.equals("1")) {

            finish();
        }

        setContentView(R.layout.messages);
        compose_msg = (ImageView) findViewById(R.id.imgbtn_compose);
        relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
        relativeLayout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
        msg_delete = (Button) findViewById(R.id.msg_delete);
        list_active_chats = (ListView) findViewById(R.id.listViewActiveChats);

        GlobalClass gc = GlobalClass.getInstance();
        // With chat enabled the compose icon, delete button, list and relativeLayout1 show;
        // otherwise all of them hide and only relativeLayout2 shows. onResume repeats this so the
        // flag is checked again after each return.
        if(gc.getIsChatEnable()){
            compose_msg.setVisibility(View.VISIBLE);
            msg_delete.setVisibility(View.VISIBLE);
            list_active_chats.setVisibility(View.VISIBLE);
            relativeLayout1.setVisibility(View.VISIBLE);
            relativeLayout2.setVisibility(View.GONE);
        }else{
            compose_msg.setVisibility(View.GONE);
            msg_delete.setVisibility(View.GONE);
            list_active_chats.setVisibility(View.GONE);
            relativeLayout1.setVisibility(View.GONE);
            relativeLayout2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v("messages", "menu item select");
        // The superclass result is returned whichever item was chosen.
        final boolean result = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {

            case COMPOSE_MSG:
                compose();
                break;

            case DELETE_CHAT:

                // Clearing is offered only while compose_msg is gone, which onResume and the Timer
                // set when active chats exist.
                if (compose_msg.getVisibility() == View.GONE) {
                    chat_delete();
                }

                break;
        }
        return result;

    }

    private void compose() {

        Intent compose_msg = new Intent(this, Compose_msg.class);
        startActivity(compose_msg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        if (getResources().getBoolean(R.bool.menu_in_bar)) {

        }

        menu.add(0, COMPOSE_MSG, 0, R.string.compose_message).setIcon(
                android.R.drawable.ic_menu_compass);
        menu.add(0, DELETE_CHAT, 0, R.string.clear_all).setIcon(
                android.R.drawable.ic_menu_close_clear_cancel);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.v("messages", "prepare menu");
        final boolean result = super.onPrepareOptionsMenu(menu);
        // Hides "clear all" whenever the compose icon shows, the same condition under which
        // chat_delete does nothing.
        if (compose_msg.getVisibility() == View.VISIBLE) {
            menu.findItem(DELETE_CHAT).setVisible(false);
        } else {
            menu.findItem(DELETE_CHAT).setVisible(true);
        }
        return result;
    }

    private void chat_delete() {
        // A confirmation dialog. OK empties chat_history and of_msg and sets every active_chat row
        // to status 0, then reruns Background_message so the list is rebuilt from the emptied
        // tables.
        if (compose_msg.getVisibility() == View.GONE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            builder.setCancelable(true);
            builder.setIcon(R.drawable.warning);
            builder.setTitle(R.string.warning);
            builder.setInverseBackgroundForced(true);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // dbhelp is created in onResume, which always runs before any click can reach
                    // this dialog.
                    dbhelp.updatedata("DELETE FROM chat_history");
                    dbhelp.updatedata("UPDATE active_chat SET status=0");
                    dbhelp.updatedata("DELETE FROM of_msg");
                    new Background_message().execute();

                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.setMessage(R.string.clear_chat);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        GlobalClass gc = GlobalClass.getInstance();
        if(gc.getIsChatEnable()){
            compose_msg.setVisibility(View.VISIBLE);
            msg_delete.setVisibility(View.VISIBLE);
            list_active_chats.setVisibility(View.VISIBLE);
            relativeLayout1.setVisibility(View.VISIBLE);
            relativeLayout2.setVisibility(View.GONE);
        }else{
            compose_msg.setVisibility(View.GONE);
            msg_delete.setVisibility(View.GONE);
            list_active_chats.setVisibility(View.GONE);
            relativeLayout1.setVisibility(View.GONE);
            relativeLayout2.setVisibility(View.VISIBLE);
        }

        // Reset so that a stale count from before the pause cannot suppress the first rebuild; it
        // is set again below when rows exist.
        lastcount = 0;
        Log.v("messages", "on resume");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String msg = pref.getString("ofmessage", "0");
        if (msg.equals("1")) {

            finish();
        }
        list_active_chats = (ListView) findViewById(R.id.listViewActiveChats);
        msg_delete = (Button) findViewById(R.id.msg_delete);

        list_active_chats.setDivider(getResources().getDrawable(R.color.grey_value));
        list_active_chats.setFastScrollEnabled(true);
        list_active_chats.setScrollingCacheEnabled(true);
        list_active_chats.setDividerHeight(2);
        // A fresh list on every resume; Background_message fills it.
        ActiveChats = new ArrayList<HashMap<String, Object>>();
        ActiveChats.clear();


        // A new helper is made on every resume, and all later queries in this class go through it.
        dbhelp = new DatabaseHelper(ctx);

        msg_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chat_delete();
            }
        });

        compose_msg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                compose();
            }
        });

        // The row count picks the view state. With rows, lastcount takes the count and the list is
        // built now; with none, a toast shows and only the compose icon is visible.
        cursor = dbhelp.fetchdata("active_chat", "status=1");
        if (cursor.getCount() > 0) {

            lastcount = cursor.getCount();
            compose_msg.setVisibility(View.GONE);

            list_active_chats.setVisibility(View.VISIBLE);
            new Background_message().execute();
        } else {
            Toast.makeText(this, "No Messages", Toast.LENGTH_SHORT).show();
            compose_msg.setVisibility(View.VISIBLE);
 
            list_active_chats.setVisibility(View.GONE);
        }
        cursor.close();
        // Starts the 5-second Timer; onPause cancels it, so each resume is paired with one cancel.
        toCallAsynchronous();
        list_active_chats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The tapped position indexes ActiveChats directly, which holds because the
                // adapter was built from this same list.
                HashMap<String, Object> hm1 = ActiveChats.get(position);
                mname = (String) hm1.get(NAME);
                mnumber = (String) hm1.get(NUMBER);
                String msipuser = (String) hm1.get(SIP_USER);

                // XMPPClient gets the row's name, number and sip_user, plus the flag "m".
                Intent msgscreen = new Intent(Messages.this, XMPPClient.class);
                Bundle b = new Bundle();
                b.putString("name", mname);
                b.putString("number", mnumber);
                b.putString("flag", "m");
                b.putString("sip_user", msipuser);
                msgscreen.putExtras(b);
                startActivity(msgscreen);

            }
        });

        list_active_chats.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Reads the row's SIP user, which keys every delete below.
                HashMap<String, Object> hm1 = ActiveChats.get(position);
                hmuname = (String) hm1.get(NAME);
                hmunumber = (String) hm1.get(NUMBER);
                final String sip_user = (String) hm1.get(SIP_USER);

                AlertDialog.Builder build = new AlertDialog.Builder(
                        Messages.this)
                        .setMessage(R.string.warning_delete)
                        .setCancelable(false)
                        .setTitle(R.string.permanant_delete)
                        .setIcon(R.drawable.alert);
                build.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // Each statement is scoped to this SIP user: chat_history by
                                // reciver, active_chat by c_number and of_msg by r_number.
                                dbhelp.updatedata("DELETE FROM chat_history where reciver='"
                                        + sip_user + "'");
                                dbhelp.updatedata("UPDATE active_chat SET status=0 where c_number='"
                                        + sip_user + "'");
                                dbhelp.updatedata("DELETE FROM of_msg where r_number='"
                                        + sip_user + "'");

                                // Keeps lastcount in step with the row just set to status 0.
                                // Example: with 3 active chats, one delete leaves 2, so the next
                                // Timer tick sees 2 == 2 and calls getdata instead of rebuilding a
                                // second time.
                                lastcount--;
                                new Background_message().execute();
                            }
                        });

                build.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alrt = build.create();
                alrt.show();

                return true;
            }
        });
    }

    /**
     * Asks for confirmation, then on OK opens the SMS app through an "sms:" URI carrying the
     * number and closes this screen; Cancel does nothing.
     */
    public void newActivity(String mnumber) {
        final String chatnumber = mnumber;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.warning);
        builder.setTitle(R.string.warning);
        builder.setInverseBackgroundForced(true);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"
                        + chatnumber));
                startActivity(intent);
                Messages.this.finish();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setMessage(R.string.chat_warnMsg);
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * doInBackground returns at once, so all of the work below runs in onPostExecute on the main
     * thread, including the database reads.
     */
    public class Background_message extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            Cursor cursor = dbhelp.fetchAllmessage();
            if (cursor.getCount() > 0) {

                list_active_chats.setVisibility(View.VISIBLE);

                // The contacts table name comes from the "dynamic table name" preference, with
                // "allcontact" as the default; the two SIP lists default to "0".
                String dynamic_table = PreferenceManager.getDefaultSharedPreferences(ctx).getString(
                        "dynamic table name", "allcontact");
                sip_number_pref = PreferenceManager.getDefaultSharedPreferences(ctx).getString(
                        "siparray", "0");
                sip_user_pref = PreferenceManager.getDefaultSharedPreferences(ctx).getString(
                        "sipuserarray", "0");

                // The contacts are fetched sorted by upper-cased name, so the order does not
                // depend on case.
                getcontact = dbhelp.fetchcalllog("select contact_name,contact_num from '"
                        + dynamic_table + "' order by UPPER(contact_name)");

                Log.d("getcontact", " " + getcontact.getCount());

                // Drop a trailing comma from each stored list
                if (sip_number_pref.endsWith(",")) {
                    sip_number_pref = sip_number_pref.substring(0, sip_number_pref.length() - 1);
                }
                if (sip_user_pref.endsWith(",")) {
                    sip_user_pref = sip_user_pref.substring(0, sip_user_pref.length() - 1);
                }

                // The lists are split only if a comma remains after trimming; a single entry is
                // matched whole at the else branch. Example: "5551234,5559876," trims to
                // "5551234,5559876" and splits into two numbers, with sipUser[1] paired to
                // 5559876. sipUser needs at least as many entries as separated, or the lookup at
                // that index fails.
                String[] separated = null;
                String[] sipUser = null;
                if (sip_number_pref.contains(",")) {
                    separated = sip_number_pref.split(",");
                    sipUser = sip_user_pref.split(",");
                }
                list.clear();
                while (getcontact.moveToNext()) {

                    String phonename = getcontact.getString(0);
                    // Every non-digit is stripped before comparing, so "+1 (555) 123" becomes
                    // "1555123"; the stored numbers must be digits-only to match.
                    String phoneno = getcontact.getString(1).replaceAll("\\D", "");
                    Log.d("test no.  ", "" + sip_number_pref);
                    if (sip_number_pref.contains(",")) {
                        for (int j = 0; j < separated.length; j++) {

                            // Every index whose number equals phoneno adds its own map, so a
                            // number stored twice, or a contact listed twice in the table, gives
                            // duplicate entries; the LinkedHashSet below removes those that end up
                            // with equal content.
                            if (Arrays.asList(separated).contains(phoneno)) {
                                if (separated[j].equals(phoneno)) {
                                    Log.d("no  ", phoneno);
                                    map = new HashMap<String, String>();
                                    map.put(CHAT_NAME, phonename);
                                    map.put(CHAT_NO, phoneno);
                                    map.put(SIP_USER, sipUser[j]);
                                    list.add((HashMap<String, String>) map) ;
                                    Log.d("inside list", "" + list);
                                }
                            }
                        }
                    } else {

                        // With one stored number the whole preference must equal the digits, and
                        // its user is the whole sipuserarray value.
                        if (Arrays.asList(new String[]{sip_number_pref}).contains(phoneno)) {
                            map = new HashMap<String, String>();
                            map.put(CHAT_NAME, phonename);
                            map.put(CHAT_NO, phoneno);
                            map.put(SIP_USER, sip_user_pref);
                            list.add((HashMap<String, String>) map);
                        }

                    }

                }
                getcontact.close();
                Log.v("messages map",""+list);

                // The second pass joins the message rows to the contacts. Column 1 must equal a
                // contact's SIP_USER; column 2 becomes MSG and column 3 becomes TIME. A message
                // row with no matching contact adds nothing.
                cursor.moveToFirst();
                ActiveChats.clear();

                while (!cursor.isAfterLast()) {
                    String num = cursor.getString(1);
                    Log.d("num", num);
                    for (int k = 0; k < list.size(); k++) {
                        if (num.equals(list.get(k).get(SIP_USER))) {
                            hashmap = new HashMap<String, Object>();
                            hashmap.put(NAME, list.get(k).get(CHAT_NAME));
                            hashmap.put(NUMBER, list.get(k).get(CHAT_NO));
                            hashmap.put(MSG, "" + cursor.getString(2));
                            hashmap.put(TIME, cursor.getString(3));
                            hashmap.put(SIP_USER, list.get(k).get(SIP_USER));
                            ActiveChats.add(hashmap);
                        }
                    }

                    cursor.moveToNext();

                }


            } else {
                // With no message rows, notification id 1 is cancelled and only the compose icon
                // shows; ActiveChats is left unchanged, so the adapter below gets whatever it held
                // before.
                NotificationManager notificationManager = (NotificationManager) ctx
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(1);

                list_active_chats.setVisibility(View.GONE);
                compose_msg.setVisibility(View.VISIBLE);
            }
            cursor.close();

            // HashMap equality compares the entries, so rows with the same name, number, message,
            // time and user collapse into one while the first-seen order is kept.
            Set<HashMap<String, Object>> uniqueListEntries = new LinkedHashSet<HashMap<String, Object>>(ActiveChats);

            ActiveChats = new ArrayList<HashMap<String, Object>>(uniqueListEntries);



            Log.d("activechat", "" + ActiveChats);
            // A new adapter is set on every run, which also resets the list's scroll position.
            adapter = new ActiveChatsAdapter(ActiveChats, ctx,
                    setflag, list_active_chats);
            list_active_chats.setAdapter(adapter);
            list_active_chats.setChoiceMode(ListView.CHOICE_MODE_SINGLE);


            super.onPostExecute(result);
        }

    }

    /**
     * The Timer thread only posts to the main looper, so views are touched on the main thread. It
     * fires first with no delay and then every 5000 ms. Any exception in a tick is swallowed, and
     * the next tick runs as usual.
     */
    public void toCallAsynchronous() {

        final Handler handler = new Handler(Looper.getMainLooper());
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            // This shares the cursor field with onResume, so the field holds
                            // whichever query ran last.
                            cursor = dbhelp.fetchdata("active_chat", "status=1");
                            if (cursor.getCount() > 0) {
                                compose_msg.setVisibility(View.GONE);
                                list_active_chats.setVisibility(View.VISIBLE);



                                // A changed count means chats were added or cleared since the last
                                // check, so the list is rebuilt; otherwise getdata walks the rows
                                // it already shows.
                                if (lastcount != cursor.getCount()) {

                                    new Background_message().execute();
                                } else {

                                    getdata();
                                }
                                // Recorded after the comparison, so the next tick compares against
                                // this tick's count.
                                lastcount = cursor.getCount();

                            } else {
                                NotificationManager notificationManager = (NotificationManager) ctx
                                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(1);
                                compose_msg.setVisibility(View.VISIBLE);
                                list_active_chats.setVisibility(View.GONE);
                            }
                            cursor.close();

                        } catch (Exception e) {
                        }
                    }
                });
            }
        }, 0, 5000);

    }

    /**
     * Walks the message rows and the list's child views together by index; getChildAt covers only
     * the visible children, so rows beyond the screen give null and are skipped.
     */
    private void getdata() {

        Cursor cursor1 = dbhelp.fetchAllmessage();
        int i = 0;
        cursor1.moveToFirst();
        while (!cursor1.isAfterLast()) {

            View convertView = list_active_chats.getChildAt(i);
            if (convertView != null) {
                myListAdapter.ViewHolder viewHolder = (myListAdapter.ViewHolder) convertView.getTag();

                if (cursor1.getString(2).equals("0")) {

                } else {

                }
            }
            i++;
            cursor1.moveToNext();
        }
        cursor1.close();

    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    protected void onRestart() {
        Log.v("messages", "restart");
        super.onRestart();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String msg = pref.getString("ofmessage", "0");
        if (msg.equals("1")) {

            finish();
        }
    }

    @Override
    public void onPause() {

        super.onPause();


        // cancel stops further ticks, but a runnable already posted to the main looper still runs
        // once after the pause.
        timer.cancel();
    }

}
