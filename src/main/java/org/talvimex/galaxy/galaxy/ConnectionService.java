/*
 * Keeps an XMPP chat session alive in the background and stores each chat message that arrives.
 * onCreate starts a worker thread that, in timed rounds, connects to the host set by
 * onStartCommand, logs in with the stored username and password, announces availability and hands
 * the live connection to setConnection. The listener registered there resolves the sender to a
 * contact name, updates the unread count and the active_chat and chat_history tables, and then
 * either raises a notification or posts the text to the chat screen on the main thread. Static
 * fields carry the context, the database helper and the last sender's details between these steps,
 * so onCreate must run before any of them.
 */
package org.talvimex.galaxy.galaxy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.talvimex.galaxy.R;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class ConnectionService extends Service{
	/**
	 * Set in onCreate; onStartCommand, the listener and shownotification all reach preferences and
	 * system services through it.
	 */
	public static Context ctx;
	public XMPPClient xmppClient;
	Intent intent;
	public static Handler mHandler;
	public static String msgshow="";
	public static String msg_subject="";
	public static String frmnumber="";
	public static String frmname = "";
	public static Cursor cursor=null, cur=null,result=null;
	private static final int NOTIFICATION_ID = 11;
	public static CharSequence tickerText;
	public static CharSequence mContentTitle;
	public static DatabaseHelper dbhelp;
	/**
	 * Read by the listener: true sends a message to a notification, false lets it reach the chat
	 * screen; nothing in this class changes it.
	 */
	public static boolean isInbackground = true;
	public static int msgcnt = 0;
	public static String ssign="", rsign="", send_tmzone="", recv_value="";
	public static String recv="",formattedDate="";
	public static SharedPreferences.Editor edit;
	public static String usernumber="",sipuser="", mono="" ;
	private static final String WIZARD_PREF_NAME = "Register Preference";
	
	public static final String BROADCAST_ACTION = "org.talvimex.galaxy.galaxy.XMPPClient";
	public static final int STATUS_RUNNING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;
    
    static final String TAG=ConnectionService.class.getSimpleName();

	/**
	 * The connection the worker manages; onStartCommand and each reconnect round replace it with a
	 * new, unconnected instance.
	 */
	public static XMPPConnection connection = null;
	public static XMPPConnection getconnection = null;
	/**
	 * Set to 1 by the listener when the ofmessage preference is 1, which silences the message and
	 * ends the process once it is stored.
	 */
	public static int jaguflag =0;
	String username = "";
	String password = "";
	String host = "";
	String port = "5222";
	String service = "";
	/**
	 * 0 after a connect call that returned, 1 after it threw; only 0 lets the round go on to log
	 * in.
	 */
	public int conflag = 0;
	public Thread notifyingThread;
	/**
	 * Keeps the worker loop running; it is volatile so the worker sees onDestroy clearing it.
	 */
	public volatile Boolean bool_check = true;
	private ConditionVariable mCondition;
	/**
	 * 0 until setConnection has succeeded once, then 1; it picks a 1 second or a 60 second wait
	 * between rounds.
	 */
	public int flag = 0;
	public String server_ip="";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	 @Override
		public int onStartCommand(Intent intent, int flags, int startId) {
		
			// The server address comes from the server preference and serves as both host and
			// service name, on the fixed port 5222.
			server_ip = PreferenceManager.getDefaultSharedPreferences(ctx).getString("server", "203.0.113.10");
		 
			host = server_ip;
			port = "5222";
			this.service = server_ip;
			bool_check = true;
			ConnectionConfiguration connConfig = new ConnectionConfiguration(host, Integer.parseInt(port), service);
			// Because this replaces the connection with an unconnected one, the worker's next
			// round connects and logs in again with these settings.
			connection = new XMPPConnection(connConfig);

			// START_STICKY asks the system to recreate the service after it is killed.
			return Service.START_STICKY;
		}
	 
	 @Override
	    public void onCreate() {
		 ctx = this;
		 super.onCreate();

		    	Log.v(TAG,"oncreate");
		    	username = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("username", "");
		password = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("password", "");
		
		Log.i(TAG, "Username : " + username);
		dbhelp=new DatabaseHelper(ctx);
		bool_check = true;
		intent = new Intent(BROADCAST_ACTION);
		
        // The worker starts only when the registration preferences hold a non-empty Username;
        // otherwise no thread runs and mCondition stays null.
        String user = getUserFromSharePref();
        if( user.length() != 0 )
        {
                       notifyingThread = new Thread(null, mTask, "CoonectionService");
   					// mCondition is created before start because the first thing the worker does
   					// is block on it.
   					mCondition = new ConditionVariable(false);
   					notifyingThread.start();

        }
		    }

	/**
	 * mCondition is opened only by onDestroy, so each block call acts as a timed pause that
	 * onDestroy can cut short.
	 */
	private Runnable mTask = new Runnable() {
		public void run() {
			Log.v(TAG, "bool_check1" + bool_check);
			while (bool_check) {
				Log.v(TAG, "flag" + flag);
				Log.v(TAG, "bool_check2" + bool_check);
				if (flag == 0)
					mCondition.block(1000);
				else
					mCondition.block(60000);
				Log.v(TAG, "bool_check3 " + bool_check);
				// a round connects anew only while the connection is down
				if (bool_check && (connection == null || !connection.isConnected())) {

					if(isNetworkAvailable())
					{	
					ConnectionConfiguration connConfig = new ConnectionConfiguration(
							host, Integer.parseInt(port), service);
					connection = new XMPPConnection(connConfig);
					
					try {
						Log.v("connection", "before connect");
						if(connection!=null || !connection.isConnected())
						connection.connect();
						// Wait for connect
						// Otherwise, we won't be able to do anything (ex. login, create
						// acc, etc)
						try {
							// The fixed 3 second pause gives the connection time to settle before
							// the login step below checks it.
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						conflag = 0;

					} catch (XMPPException ex) {
						conflag = 1;
						Log.e(TAG, "[SettingsDialog] Failed to connect to "
								+ connection.getHost());
						Log.e(TAG, ex.toString());
					}

					// Login
					if (conflag == 0) {
						Log.v("connection", "before login");
						if (connection.isConnected()) {
							Log.v(TAG, "before login");
							try {
								connection.login(username, password);
							} catch (Exception e) {
								// not logged in: the connection is not set, and a later round tries again
								Log.e(TAG, "login failed", e);
								connection.disconnect();
							}

							Log.v(TAG, "after login");

							// Set status to available
							Presence presence = new Presence(
									Presence.Type.available);
							try {
								// A failure to send the available presence is ignored and does not
								// stop the listener from being attached.
								connection.sendPacket(presence);
							} catch (Exception e) {
							}
							Log.v(TAG, "after sendPacket");
							// After a failed login the connection was disconnected, so this check
							// fails and no listener is attached this round.
							if (connection.isConnected()) {
								Log.v(TAG, "connectionbefore setconnect");
								// The chat screen class is given the same connection object.
								XMPPClient.connection = connection;
								try {
								setConnection(connection);
								// Once the listener is attached, rounds only check every 60
								// seconds whether the connection is still up.
								flag = 1;
								Log.v(TAG, "after setconnect");
								} catch (Exception e) {
								}
							}
						}

					}
					
					}else{
						Log.v(TAG, "not internet connection");
					}
				}
				// After onDestroy clears bool_check, the loop's last pass disconnects any live
				// connection and the while condition then ends the thread.
				if (bool_check == false) {
					if (connection != null && connection.isConnected()) {
						connection.disconnect();
						Log.v(TAG, "bool_check" + bool_check);

						Log.v(TAG, "connection disconnect and thread null");
					}
				}

			}
		}
		
	};
	
	/**
	 * Reads the Username saved in the Register Preference file, giving an empty string when none
	 * is stored.
	 */
	public String getUserFromSharePref()
    {
        String user = "";
        SharedPreferences settings = getSharedPreferences(WIZARD_PREF_NAME, MODE_PRIVATE);
        user = settings.getString("Username", "");
        return user;
    }
	
	 /**
	  * Interrupts and forgets the worker thread; the loop itself ends only through bool_check.
	  */
	 public void stopThread() {
	        if (notifyingThread != null) { 
	            notifyingThread.interrupt();
	            notifyingThread = null;
	            Log.v(TAG, "connection threadinterrupt");

	        }
	    }
	 
	 @Override
		public void onDestroy() {
			// bool_check is cleared before mCondition is opened so that the woken worker skips
			// reconnecting and leaves its loop.
			bool_check = false;
			// ends the worker's wait, so that it stops now and not up to a minute later
			if (mCondition != null) {
				mCondition.open();
			}
			if(connection!=null)
			{
				if(connection.isConnected())
					connection.disconnect();
			}
			
			stopSelf();
			
			Log.v(TAG, "ondestroyee");

			super.onDestroy();
		}
	 
	 /**
	  * True whenever the system reports an active network; it does not test whether the server can
	  * be reached.
	  */
	 public boolean isNetworkAvailable() {
			ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return activeNetworkInfo != null;
		}
	 
	 /**
	 * set the message listener on the given connection
	 * identify the message sender number
	 * @param conn (ConnectionService.connection)
	 * */
	public static void setConnection(XMPPConnection conn) {
		// Create a packet filter to listen for new chat messages.

		Log.v(TAG, "msgcome");
		jaguflag=0;
		getconnection=conn;
		
		if (getconnection != null) {
			
			// Only chat-type messages reach the listener, and those without a body are ignored
			// below.
			PacketFilter filter = new MessageTypeFilter(Message.Type.chat);

			getconnection.addPacketListener(new PacketListener() {
				public void processPacket(Packet packet) {
					final Message message = (Message) packet;
					if (message.getBody() != null) {
						Log.v(TAG, "jagu");
						msgshow = message.getBody();
						// a message without the sender's time is taken at the time it comes in
						msg_subject = message.getSubject() != null ? message.getSubject() : "+/0/0/" + System.currentTimeMillis();
						SharedPreferences jagu = PreferenceManager.getDefaultSharedPreferences(ConnectionService.ctx);
						// When ofmessage is 1 the message is still stored, but no sound or
						// notification is given and the process exits at the end.
						if(jagu.getString("ofmessage", "0").equals("1")){
							getconnection=null;
							jaguflag=1;
						}

						String fromName = StringUtils.parseBareAddress(message
								.getFrom());

						// The sender number is the local part of the bare address, e.g. 1234@host
						// gives 1234.
						frmnumber = fromName.substring(0, fromName.indexOf("@"));

						Log.v("XMPPClient", "Got text [" + message.getBody()
								+ "] from [" + fromName + "]");

						if(jaguflag!=1)
					    {
						try {
	                    Uri notification = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

						Ringtone r = RingtoneManager.getRingtone(
								ctx.getApplicationContext(), notification);
						r.play();
	                    }catch (Exception e) {}
					   }
						
						// Contacts are read from the table named in the dynamic table name
						// preference, which defaults to allcontact.
						String dynamic_table = PreferenceManager.getDefaultSharedPreferences(ConnectionService.ctx).getString("dynamic table name", "allcontact");
						frmname = "";
						mono = "";
						cursor  = dbhelp.fetchcalllog("select contact_name,contact_num from '"+dynamic_table+"'");
						while (cursor.moveToNext()) {
							// Stored numbers are cut down to digits, so +1 (555) 010 becomes
							// 1555010 before it is compared.
							String phoneNumber = cursor.getString(1)
									.replaceAll("\\D", "");

							
							String name = cursor.getString(0);
							
							// siparray and sipuserarray are comma-separated lists paired by
							// position: the user at index l maps to the number at index l.
							String sip_number_pref = PreferenceManager.getDefaultSharedPreferences(ConnectionService.ctx).getString("siparray", "0");
							String sip_user_pref = PreferenceManager.getDefaultSharedPreferences(ConnectionService.ctx).getString("sipuserarray", "0");

							if(sip_number_pref.length()>1)
						    {	
						    // A trailing comma is dropped before splitting.
						    if(sip_number_pref.charAt(sip_number_pref.length()-1)==',')
								sip_number_pref=sip_number_pref.substring(0, sip_number_pref.length()-1);
						    else if(sip_user_pref.charAt(sip_user_pref.length()-1)==',')
						    	sip_user_pref =	sip_user_pref.substring(0, sip_user_pref.length()-1);
						    }
							
							if(sip_number_pref.length()>1)
							{
								String[] sipMono=sip_number_pref.split(",");
								String[] sipUser=sip_user_pref.split(",");
								// For each contact row, mono takes the number paired with the
								// sender's user, and the row's name is used when that number
								// equals the row's digits; the inner loop then stops, but later
								// rows are still checked, so the last matching row decides
								// frmname.
								for(int l=0;l<sipUser.length;l++)
								{	
								if(frmnumber.equals(sipUser[l]))
								{
									mono=sipMono[l];
									
									if(mono.equals(phoneNumber))
									{
										frmname=name;
										break;
									}
									
								}
								}
							}
							}
						cursor.close();

						// With no match the sender shows as Unknown, and shownotification then
						// uses the number as the ticker.
						if(frmname.equals(""))
						frmname="Unknown";
						
						// In the background the message is counted and, unless silenced, notified;
						// in the foreground it is counted only when it comes from someone other
						// than sipuser, whose messages go to the screen below.
						if(isInbackground)
						{
	                      if(jaguflag!=1)
							{ 
	                      Log.v(TAG, "xmpp name"+frmname);
	                      shownotification();
	                      }
	                      countmsg(frmnumber, msg_subject);

						} else {
							if(!sipuser.equals(frmnumber))
								{
									countmsg(frmnumber, msg_subject);
								}
						}

						recv = message.getBody();
						Log.v("xmpp recv", recv + "->" + frmnumber);
						// The sender is escaped once here and reused in every statement below.
						String numberLiteral = escapeSqlLiteral(frmnumber);
						result = dbhelp.fetchdata("active_chat", "c_number='"+numberLiteral+"' ");
						int active = result.getCount();
						result.close();
						// Marks the sender's chat active, updating the existing row or inserting a
						// new one.
						if(active>0)
						{
							dbhelp.updatedata("UPDATE active_chat SET status=1 where c_number='"+numberLiteral+"'");
						}
						else{
							dbhelp.updatedata("INSERT INTO active_chat (c_number,status)values('"+numberLiteral+"',1)");
						}
						Log.v("xmpp recv", recv + "->" + "INSERT INTO active_chat (c_number,status)values('"+frmnumber+"',1)");
						
						formattedDate = recvcurrentdatetime(msg_subject);
						if (sipuser.equals(frmnumber)) {
							
							// Views must be touched on the main thread, so the screen update is
							// posted to the main looper.
							mHandler = new Handler(Looper.getMainLooper());
							  mHandler.post(new Runnable() {
								@Override
							    public void run() {
									if(!isInbackground)
									XMPPClient.showvalue(recv, formattedDate);
							    }  
							  });
							
							
						}
						// Every message with a body, from any sender, is saved with type r and the
						// time derived from its subject.
						dbhelp.updatedata("INSERT INTO chat_history (reciver,message,type,cdate)values('"+ numberLiteral + "','" + escapeSqlLiteral(recv) + "','r','"+ escapeSqlLiteral(formattedDate) + "')");
					
						if(jaguflag==1)
						System.exit(0);
					}
				}
			}, filter);

		}
	}

	/**
	 * 
	 * @param number
	 *            : keep counter of received messages per sender number
	 */
	protected static void countmsg(String number, String msgsub) {

		// The count is taken from the third column of the last matching of_msg row, raised by one
		// and written back, e.g. a stored 4 becomes 5; a sender with no row gets one with count 1
		// and the message time, and an update leaves last_chat_time as it was.
		String numberLiteral = escapeSqlLiteral(number);
		cur = dbhelp.fetchdata("of_msg", "r_number='"
				+ numberLiteral + "'");
		String formattedDate = recvcurrentdatetime(msgsub);
		if (cur.getCount() > 0){
			cur.moveToFirst();
			while (!cur.isAfterLast()){
				msgcnt = cur.getInt(2);
				cur.moveToNext();
			}
			cur.close();
			msgcnt = msgcnt + 1;
			   dbhelp.updatedata("UPDATE of_msg SET msg='"+ msgcnt + "' where r_number='"+numberLiteral+"'");
			    
		} else{
			dbhelp.updatedata("INSERT INTO of_msg(r_number,msg,last_chat_time)values('"+numberLiteral+"',1,'"+escapeSqlLiteral(formattedDate)+"')");
		}
	}

	/**
	 * Doubles single quotes so values fit inside quoted SQL literals, e.g. O'Neil becomes O''Neil;
	 * null becomes an empty string.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

	/**
	 * The subject must read sign/hours/minutes/millis, giving the sender's UTC offset and send
	 * time; a negative offset carries negative parts, as in -/-3/0/T, which yields GMT-03:00.
	 */
	public static String recvcurrentdatetime(String msgsub) {
		String[] subarray = msgsub.split("/");
		ssign = subarray[0];
		int shr = Integer.parseInt(subarray[1]);
		int smin = Integer.parseInt(subarray[2]);

		Long milliseconds = Long.parseLong(subarray[3]);

		// The #00 pattern pads to two digits, so 5 prints as 05.
		DecimalFormat nft = new DecimalFormat("#00.###");
		nft.setDecimalSeparatorAlwaysShown(false);
		if (ssign.equals("+")) {
			send_tmzone = "GMT" + ssign + nft.format(shr) + ":"
					+ nft.format(smin);
		} else {
			send_tmzone = "GMT-" + nft.format(-shr) + ":" + nft.format(-smin);
		}

		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		TimeZone z = c.getTimeZone();
		int offset = z.getRawOffset();
		// The receiver's offset includes daylight saving when it is in effect now.
		if (z.inDaylightTime(new Date())) {
			offset = offset + z.getDSTSavings();
		}
		// E.g. an offset of 19800000 ms gives rhr 5 and rmin 30; a negative offset gives negative
		// parts.
		int rhr = offset / 1000 / 60 / 60;
		int rmin = (offset / 1000 / 60) % 60;
		rsign = (offset >= 0 ? "+" : "-");

		// Worked example: sender +5:30 and receiver +2:00 give lasthr -3 and lastmin -30, so the
		// time moves by -12600000 ms before it is printed in GMT+05:30; for the default subject
		// +/0/0/now and receiver +2:00 it moves by +2 hours and prints in GMT+00:00, which shows
		// local wall time.
		int lasthr = rhr - shr;
		int lastmin = rmin - smin;

		Long hrmilliseconds = lasthr * 3600000L;
		Long minmilliseconds = lastmin * 60000L;

		Long total = hrmilliseconds + minmilliseconds;
		milliseconds = milliseconds + total;

		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(milliseconds);
		DateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm aa");
		formatter.setCalendar(calendar);

		formatter.setTimeZone(TimeZone.getTimeZone(send_tmzone));

		// The result is also kept in the static recv_value.
		recv_value = formatter.format(calendar.getTime());
		return recv_value;

	}

	/**
	 * show notification in background and store value of name and number
	 */
	public static void shownotification() {
		
		// The count saved below is always 0.
		int msgcount=0;
		
		edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		// Saves name/number/0 under notification number, e.g. Ann/1555010/0.
		edit.putString("notification number",frmname+"/"+mono+"/"+msgcount);
		edit.commit();
		edit.apply();
		

		Intent i=new Intent(ctx,XMPPClient.class);
		
		Bundle b=new Bundle();
		
		b.putString("name", frmname);
		b.putString("number", mono);
		b.putString("flag", "show");
		b.putString("sip_user", frmnumber);
		
		i.putExtras(b);
	
		// A service has no activity task of its own, so the new-task flag is needed to start the
		// chat screen from it.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 System.out.println("flag11");
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, i,
				 Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationManager nm = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Unknown senders are shown by their number.
		if (frmname.equals("Unknown"))
			tickerText = frmnumber;
		else
			tickerText = frmname;
		Notification notif = new Notification(R.drawable.more, ctx.getString(R.string.new_message)+":  "+tickerText,
				System.currentTimeMillis());
		notif.ledARGB = 0xFFFF00FF;
		notif.ledOnMS = 300; // Set led blink

		notif.ledOffMS = 1000; // Set led blink
		notif.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

		mContentTitle = msgshow;
		notif.setLatestEventInfo(ctx, tickerText, mContentTitle, pendingIntent);
		notif.vibrate = new long[] { 100, 250, 100, 500};
		// The fixed id makes each new message replace the previous notification.
		nm.notify(NOTIFICATION_ID, notif);
		
	}
}
