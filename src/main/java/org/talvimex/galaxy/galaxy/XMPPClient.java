/*
 * A chat screen for one contact, which sends messages over a shared XMPP connection and can place
 * SIP calls to that contact. onCreate reads the contact from the intent extras, binds to the SIP
 * service and wires the smiley picker, the call button and the send button. A send goes out as a
 * Smack chat packet when the static connection is up; otherwise sendofflinemessage queues it in
 * the offlinemessage table. Both paths append a row to messageRows, rebuild the list adapter and
 * store the text in chat_history. onResume rebuilds messageRows from chat_history, and the static
 * showvalue appends received messages to the same list, so onCreate must have run before showvalue
 * is called.
 */
package org.talvimex.galaxy.galaxy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.talvimex.galaxy.R;
import org.talvimex.galaxy.api.ISipService;
import org.talvimex.galaxy.api.SipProfile;
import org.talvimex.galaxy.plugins.telephony.CallHandler;
import org.talvimex.galaxy.utils.CallHandlerPlugin;
import org.talvimex.galaxy.utils.DialingFeedback;
import org.talvimex.galaxy.widgets.DialerCallBar;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;

/**
 * Implements DialerCallBar.OnDialActionListener so that placeCall, shared with the call button and
 * the options menu, can also be reached as a dial action; only placeCall does anything.
 */
@SuppressWarnings("deprecation")
public class XMPPClient extends Activity implements DialerCallBar.OnDialActionListener{
	public static final String TAG = "XMPPClient";
	public static final int FIRST_MENU_ID = Menu.FIRST;
	/**
	 * Options-menu ids count up from Menu.FIRST. COPY is 0 but lives only in the list's context
	 * menu, so it never meets these ids.
	 */
	public static final int CALL_TO_SOMEONE = FIRST_MENU_ID + 1;
	public static final int DELETE_CHAT=FIRST_MENU_ID+2;
	public static final int EDIT=FIRST_MENU_ID+3;
	public static final int ADD_TO_CONTACT=FIRST_MENU_ID+4;
	public static final int DELETE_USER=FIRST_MENU_ID+5;
	public static final int COPY=0;
	

	/**
	 * Keys of each messageRows map: MSG holds the text, FLAG holds "s" for sent or "r" for
	 * received, and DATE holds the currentdatetime string.
	 */
	public static final String MSG = "msg";
	public static final String FLAG = "flag";
	public static final String DATE = "date";
	/**
	 * The chat notification id; onCreate and onResume cancel it so that it goes away once this
	 * screen is showing.
	 */
	public static final int NOTIFICATION_ID = 11;
	
	private static final String WIZARD_PREF_NAME = "Register Preference";
	private static final String THIS_FILE = "SipContact";
	/**
	 * Nothing in this class assigns the connection; the send handler checks it for null and for
	 * isConnected before use and otherwise queues the message.
	 */
	public static XMPPConnection connection;

	/**
	 * Static so that other classes can read the open chat; onCreate also copies usernumber and
	 * sip_user into ConnectionService.
	 */
	public static String recipient="",username="",usernumber="",recv="",msg="";
	String ubal;
	public   static Cursor cur = null,result=null;
	public static DatabaseHelper dbhelp;
	public static int id=0;
	public static Context ctx;
	public static Handler mHandler;
	public static String frmnumber="",nam="",frmname="";
	public static ListView mList;
	public static int msgcnt=0;
	public static  Cursor cursor=null;
	/**
	 * Kept in step with ConnectionService.isInbackground by onResume, onPause and onBackPressed.
	 */
	public static boolean isInbackground=true;
    public static CharSequence mContentTitle;
    public static Long ln;
    public static  SharedPreferences.Editor edit;
    public static  String formattedDate="";
    public static  int jaguflag=0; 
    public static String ssign="",rsign="",msgshow="",recv_value="",final_value="",send_tmzone="";
    public static String msg_subject="";
	/**
	 * Rows shown in the list, one map per message with MSG, FLAG and DATE. Every adapter is
	 * rebuilt from this list, so list positions equal indexes here.
	 */
	public static ArrayList<HashMap<String, Object>> messageRows;
	public static HashMap<String, Object> hm; 
	public String type="",cdate="";
	public int intcount=0;
	public String strcount="0",strputcount="0";
	/**
	 * sendflag stays 0 until the first send by this instance registers the chat in active_chat and
	 * of_msg; chat_delete sets it back to 0 so that the next send registers again.
	 */
	public int sendflag=0,rflag=0;
	public String test="",clip_test="";
	public String value_one="1";
	public int conflag=0;
	public String uname;
	public String balance;
	String Fname;
	TextView txt;
	public Button send,chat_call,delete,smile;
	public ImageView smileimg;
	TextView credit;
	TextView txtName,txtNumber,txtChatSipUser,txtuname;
	private EditText mSendText;
	public String sip_user="",phone_no;
	String pasteData="";
	public String xmppuname,xmpppsw;
	public int sdkversion=0;
	public FileTransferManager manager;	
	public String flag="";
	InputStream is = null;
	public String user_alias="",rslt="";
	public String ns="";
	public ClipboardManager clipboard;
	public PendingIntent mContentIntent;
	public XMPPClient xmppClient;
	public static CharSequence tickerText;
	public ImageView img;
	public TextView tv;
	/**
	 * Maps typed codes to drawables for getSmiledText. Several codes share one drawable, for
	 * example ":)" and ":-)" both map to j1, and no key is a prefix of another key.
	 */
	private static final HashMap<String, Integer> emoticons = new HashMap<String, Integer>();
	public TextView tv2;
	public Messages mess;	
	public FileTransferManager fileTransferManager;
	public PopupWindow popup;
	protected WindowManager mWindowManager;
	
	public String server_ip="",titleset="'",editnumber="",editname="",getname = "", getnum = "",getcname="";
	public ImageLoader imageLoader;

	public String delnumber="";
	Point p;

	static {
		emoticons.put(":)", R.drawable.j1);
		emoticons.put(":D", R.drawable.j2);
		emoticons.put(":(", R.drawable.j3);
		emoticons.put(";)", R.drawable.j4);
		emoticons.put(":P", R.drawable.j5);
		emoticons.put("=-O", R.drawable.j6);
		emoticons.put(":-/", R.drawable.j7);
		emoticons.put(":-*", R.drawable.j8);
		emoticons.put(":O", R.drawable.j9);
		emoticons.put("B-)", R.drawable.j10);
		emoticons.put(":-$", R.drawable.j11);
		emoticons.put(":-!", R.drawable.j12);
		emoticons.put(":-[", R.drawable.j13);
		emoticons.put("O:-)", R.drawable.j14);
		emoticons.put(":'(", R.drawable.j15);		
		emoticons.put(":-X", R.drawable.j16);
		emoticons.put("o_O", R.drawable.j17);
		emoticons.put(":-|", R.drawable.j19);
		emoticons.put("X-(", R.drawable.j20);
		emoticons.put(":-)", R.drawable.j1);
		emoticons.put(":-D", R.drawable.j2);
		emoticons.put(":-(", R.drawable.j3);
		emoticons.put(";-)", R.drawable.j4);
		emoticons.put(":-P", R.drawable.j5);
		emoticons.put(":|", R.drawable.j19);
	}

	/**
	 * Action ids 1 to 20 handed to the QuickAction items; the picker's click handler switches on
	 * them to choose the code to insert.
	 */
	private static final int smileyIconId1 = 1;
	private static final int smileyIconId2 = 2;
	private static final int smileyIconId3 = 3;
	private static final int smileyIconId4 = 4;
	private static final int smileyIconId5 = 5;
	private static final int smileyIconId6 = 6;
	private static final int smileyIconId7 = 7;
	private static final int smileyIconId8 = 8;
	private static final int smileyIconId9 = 9;
	private static final int smileyIconId10 = 10;
	private static final int smileyIconId11 = 11;
	private static final int smileyIconId12 = 12;
	private static final int smileyIconId13 = 13;
	private static final int smileyIconId14 = 14;
	private static final int smileyIconId15 = 15;
	private static final int smileyIconId16 = 16;
	private static final int smileyIconId17 = 17;
	private static final int smileyIconId18 = 18;
	private static final int smileyIconId19 = 19;
	private static final int smileyIconId20 = 20;
	/**
	 * Created in onCreate only when still null, and paused in both onPause and onDestroy.
	 */
	private DialingFeedback dialFeedback;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		// requestWindowFeature has to run before any content is set, which is why it comes ahead
		// of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);
		ctx=this;
		
		// When the "ofmessage" preference is "1" the screen closes. finish() does not return, so
		// the rest of onCreate still runs before the activity goes away.
		String exit=PreferenceManager.getDefaultSharedPreferences(ctx).getString("ofmessage","0");
		if(exit.equals("1"))
		{
   		this.finish();	
		}
	ns=Context.NOTIFICATION_SERVICE;
	sdkversion=Build.VERSION.SDK_INT;

	setContentView(R.layout.chat);
	// The service is bound through the application context with an explicit package. service stays
	// null until service_connection fires, and until then placeCallWithOption returns without
	// calling. onDestroy unbinds through the same context.
	Intent serviceIntent = new Intent("org.talvimex.galaxy.service.SipService");
    serviceIntent.setPackage(getPackageName());
    getApplicationContext().bindService(serviceIntent, service_connection, Context.BIND_AUTO_CREATE);
    
    if (dialFeedback == null) {
        dialFeedback = new DialingFeedback(this, false);
    }
    send = (Button) findViewById(R.id.send);
    messageRows = new ArrayList<HashMap<String, Object>>();
    // The extras must carry "number". A null number throws at replaceAll below.
    Bundle b = this.getIntent().getExtras();
	recipient = b.getString("number");
	
	// If the number contains any digit, every non-digit is stripped, so "+44 20-7946" becomes
	// "44207946". A value with no digits at all is kept unchanged.
	String digits = recipient.replaceAll("\\D", "");
	
	if(!digits.equals("")){
		recipient=recipient.replaceAll("\\D", "");
	}
	usernumber=recipient;
	ConnectionService.usernumber=usernumber;
	username = b.getString("name");
	flag = b.getString("flag");
	Log.v("xmpp flag",flag);

	sip_user = b.getString("sip_user");
	ConnectionService.sipuser=sip_user;
	ns=Context.NOTIFICATION_SERVICE;

    NotificationManager nMgr =(NotificationManager) ctx.getSystemService(ns);
	nMgr.cancel(NOTIFICATION_ID);
	dbhelp = new DatabaseHelper(ctx);
	img=(ImageView)findViewById(R.id.chat_image);
	chat_call=(Button)findViewById(R.id.chat_call);
	smileimg=(ImageView)findViewById(R.id.smileimg);
	credit = (TextView) findViewById(R.id.textViewBalance);
	txtuname=(TextView)findViewById(R.id.txtviewuname);
	txtName = (TextView) findViewById(R.id.txtChat_name);	
	txtName.setText(username);
	txtNumber = (TextView) findViewById(R.id.txtChatnumber);
	txtNumber.setText(recipient);
    txtChatSipUser = (TextView) findViewById(R.id.txtChatSipUser);
    txtChatSipUser.setText("("+sip_user+")");
	mSendText = (EditText) findViewById(R.id.sendText);
	mList = (ListView) findViewById(R.id.listMessages);
	mList.setFastScrollEnabled(true);
	mList.setScrollingCacheEnabled(true);
	// The context menu and the clipboard are set up only above API 10. On older systems the list
	// is never registered, so onContextItemSelected, which needs clipboard, is never reached.
	if(sdkversion>Build.VERSION_CODES.GINGERBREAD_MR1)
	{
	clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
	registerForContextMenu(mList);
	}
	// The "server" preference serves as the host for the profile image URL and as the domain of
	// the XMPP address in the send handler.
	server_ip=PreferenceManager.getDefaultSharedPreferences(ctx).getString("server","203.0.113.10");
	Log.v("xmpp ip",server_ip);
	imageLoader=new ImageLoader(ctx.getApplicationContext());
	
	// The profile image is fetched by usernumber from the server. A thrown exception only shows a
	// toast, so the rest of setup still runs.
	try{
		String url = "http://" + server_ip + "/sip_chat_api/profile_images/"+usernumber+".jpeg";
	imageLoader.DisplayImage(url, img);
	}
	catch(Exception e){
		Toast.makeText(ctx,getString(R.string.image_not_set),Toast.LENGTH_SHORT).show();
	}

	user_alias = PreferenceManager.getDefaultSharedPreferences(ctx).getString("username","");
	phone_no=user_alias;
	uname = PreferenceManager.getDefaultSharedPreferences(ctx).getString("uname","");
	nam=PreferenceManager.getDefaultSharedPreferences(ctx).getString("fname","");
	// getNameAndBal must run before the two labels are filled, because it sets Fname and ubal.
	getNameAndBal();
	txtuname.setText(Fname);
	balance=PreferenceManager.getDefaultSharedPreferences(ctx).getString("credit","0.00");
	String euro="\u20ac";
	credit.setText(euro+ubal);
	// Twenty picker items pair action ids 1 to 20 with drawables a1 to a20, in the same order as
	// the ids in the switch below.
	ActionItem j1=new ActionItem(smileyIconId1, getResources().getDrawable(R.drawable.a1));
	ActionItem j2=new ActionItem(smileyIconId2, getResources().getDrawable(R.drawable.a2));
	ActionItem j3=new ActionItem(smileyIconId3, getResources().getDrawable(R.drawable.a3));
	ActionItem j4=new ActionItem(smileyIconId4, getResources().getDrawable(R.drawable.a4));
	ActionItem j5=new ActionItem(smileyIconId5, getResources().getDrawable(R.drawable.a5));
	ActionItem j6=new ActionItem(smileyIconId6, getResources().getDrawable(R.drawable.a6));
	ActionItem j7=new ActionItem(smileyIconId7, getResources().getDrawable(R.drawable.a7));
	ActionItem j8=new ActionItem(smileyIconId8, getResources().getDrawable(R.drawable.a8));
	ActionItem j9=new ActionItem(smileyIconId9, getResources().getDrawable(R.drawable.a9));
	ActionItem j10=new ActionItem(smileyIconId10, getResources().getDrawable(R.drawable.a10));
	ActionItem j11=new ActionItem(smileyIconId11, getResources().getDrawable(R.drawable.a11));
	ActionItem j12=new ActionItem(smileyIconId12, getResources().getDrawable(R.drawable.a12));
	ActionItem j13=new ActionItem(smileyIconId13, getResources().getDrawable(R.drawable.a13));
	ActionItem j14=new ActionItem(smileyIconId14, getResources().getDrawable(R.drawable.a14));
	ActionItem j15=new ActionItem(smileyIconId15, getResources().getDrawable(R.drawable.a15));
	ActionItem j16=new ActionItem(smileyIconId16, getResources().getDrawable(R.drawable.a16));
	ActionItem j17=new ActionItem(smileyIconId17, getResources().getDrawable(R.drawable.a17));
	ActionItem j18=new ActionItem(smileyIconId18, getResources().getDrawable(R.drawable.a18));
	ActionItem j19=new ActionItem(smileyIconId19, getResources().getDrawable(R.drawable.a19));
	ActionItem j20=new ActionItem(smileyIconId20, getResources().getDrawable(R.drawable.a20));
	
	final QuickAction mQuickAction   = new QuickAction(this);
	mQuickAction.addActionItem(j1);
	mQuickAction.addActionItem(j2);
	mQuickAction.addActionItem(j3);
	mQuickAction.addActionItem(j4);
	mQuickAction.addActionItem(j5);
	mQuickAction.addActionItem(j6);
	mQuickAction.addActionItem(j7);
	mQuickAction.addActionItem(j8);
	mQuickAction.addActionItem(j9);
	mQuickAction.addActionItem(j10);
	mQuickAction.addActionItem(j11);
	mQuickAction.addActionItem(j12);
	mQuickAction.addActionItem(j13);
	mQuickAction.addActionItem(j14);
	mQuickAction.addActionItem(j15);
	mQuickAction.addActionItem(j16);
	mQuickAction.addActionItem(j17);
	mQuickAction.addActionItem(j18);
	mQuickAction.addActionItem(j19);
	mQuickAction.addActionItem(j20);	
	
	// Turns the chosen action id into its text code, inserts the code at the cursor and then moves
	// the cursor to the end. With "hi" and the cursor at 0, id 2 gives ":Dhi" with the cursor at
	// 4. Codes that have no key in emoticons, such as "<3", stay plain text in getSmiledText.
	mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
		@Override
		public void onItemClick(QuickAction quickAction, int pos, int actionId) {
			String s = "";
			switch(actionId){
			case smileyIconId1 : s=":)";
			break;
			case smileyIconId2 : s=":D";
			break;
			case smileyIconId3 : s=":(";
			break;
			case smileyIconId4 : s=";)";
			break;
			case smileyIconId5 : s=":P";
			break;
			case smileyIconId6 : s="=-O";
			break;
			case smileyIconId7 : s=":-/";
			break;
			case smileyIconId8 : s=":-*";
			break;
			case smileyIconId9 : s=":O";
			break;
			case smileyIconId10 : s="B-)";
			break;
			case smileyIconId11 : s="</3";
			break;
			case smileyIconId12 : s=":-!";
			break;
			case smileyIconId13 : s=":-X";
			break;
			case smileyIconId14 : s="O:-)";
			break;
			case smileyIconId15 : s=":'(";
			break;
			case smileyIconId16 : s="<3";
			break;
			case smileyIconId17 : s="o_O";
			break;
			case smileyIconId18 : s=":yes:";
			break;
			case smileyIconId19 : s=":-|";
			break;
			case smileyIconId20 : s="X-(";
			break;			
			}
			int start = mSendText.getSelectionStart();
			mSendText.getText().insert(start, s);
			mSendText.setSelection(mSendText.length());
		}
	});
	smileimg.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			mQuickAction.show(v);
		}
		});
	// The call target is always sip_user, copied into delnumber because placeCallWithOption dials
	// delnumber.
	chat_call.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("call number", sip_user);
			delnumber=sip_user;
			placeCall();
		}
	});
	mSendText.addTextChangedListener(new TextWatcher(){
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {

		}
		@Override
		public void afterTextChanged(Editable s) {

		}});
	// The packet is sent only when connection is non-null and connected. A null connection or a
	// dropped one routes the same input through sendofflinemessage, which stores the message and
	// queues it.
	send.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(connection!=null){
			if(connection.isConnected()){	
				Log.v(TAG,"Connected ::"+connection.isConnected());
			// On the first send the chat is marked active: an existing active_chat row gets status
			// 1 and a fresh last_chat_time through updatetime, otherwise a row is inserted. An
			// of_msg row with count 0 and the current time is added when none exists.
			if(sendflag==0)
			{
				result=dbhelp.fetchdata("active_chat", "c_number="+sqlLiteral(sip_user)+" ");
				if(result.getCount()>0){
					dbhelp.updatedata("UPDATE active_chat SET status=1 where  c_number="+sqlLiteral(sip_user));
					updatetime(sip_user);
				}
				else{
					dbhelp.updatedata("INSERT INTO active_chat (c_number,status)values("+sqlLiteral(sip_user)+",1)");
				}
				result.close();
				Cursor cur=dbhelp.fetchdata("of_msg","r_number="+sqlLiteral(sip_user));  
				if(cur.getCount()<=0){
					String formattedDate=currentdatetime();
					dbhelp.updatedata("INSERT INTO of_msg(r_number,msg,last_chat_time)values("+sqlLiteral(sip_user)+",0,'"+formattedDate+"')");
				}
				cur.close();
				sendflag=1;
			}
			// The recipient address is built from sip_user with the "server" host and the "Smack"
			// resource.
			String to=sip_user+"@"+server_ip+"/Smack";
			 
			// trim removes leading and trailing whitespace and newlines, so input made only of
			// whitespace ends up empty and nothing is sent, shown or stored.
			String text = mSendText.getText().toString();
			text=text.trim();      
		      switch (text.length()){
		              case 0:break;
		              case 1: if (text.charAt(0)=='\n'||text.charAt(0)==' ') {
		                        text="";mSendText.setText("");
		                      }break;                           
		              default:if (text.charAt(0)=='\n'||text.charAt(0)==' ') {
		                         text=text.substring(1,text.length());
		                      }break;
		      }                 
			 
			if(!text.equals("")){

			if ((connection != null)&&connection.isConnected()) {
				
				Message msg = new Message(to, Message.Type.chat);
				msg.setBody(text);
				
				// The subject carries the sender's zone and send time as sign/hours/minutes/epoch
				// millis. For UTC+5:30 with no DST, offset is 19800000 ms, giving
				// "+/5/30/<millis>". For -3:30 the Java remainder keeps the sign, giving
				// "-/-3/-30/<millis>".
				Calendar c=Calendar.getInstance(TimeZone.getDefault());
			    TimeZone  z = c.getTimeZone( );

			    int offset= z.getRawOffset( );
			    if ( z. inDaylightTime( new Date( ) ) ){
			        offset= offset+ z.getDSTSavings( ) ;
			    }
			    int offsetHrs= offset/1000/60/60;
			    int offsetMins= offset/1000/60%60;	                
			    String s=(offset >= 0)? "+":"-";
			    String str=s+"/"+String.valueOf(offsetHrs)+"/"+String.valueOf(offsetMins)+"/"+new Date().getTime();
				msg.setSubject(str);
				connection.sendPacket(msg);
			}
			 // The keyboard is hidden only when it was opened implicitly (HIDE_IMPLICIT_ONLY).
			 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			 imm.hideSoftInputFromWindow(mSendText.getWindowToken(),InputMethodManager.HIDE_IMPLICIT_ONLY); 
			// The same formatted time goes into the list row and into the chat_history row, so the
			// list shows the stored value again after a reload.
			String formattedDate=currentdatetime();
			hm = new HashMap<String, Object>();
	         hm.put(MSG,text);
	         hm.put(FLAG, "s");	         
	         hm.put(DATE,formattedDate);
	         messageRows.add(hm);	        
	         // A new adapter is built over the whole list on every send rather than the old
	         // adapter being notified.
	         mList.setAdapter(new Chatlistadapter(messageRows,ctx));
		    mSendText.setText("");
		    // Single quotes are doubled only after the text has gone into messageRows and onto the
		    // wire. The list shows and sends the message as typed, while the copy spliced into the
		    // quoted SQL literal stays valid.
		    text=text.replaceAll("'", "''");
		    // The stored row uses type 's', matching the FLAG value of the row in the list.
		    dbhelp.updatedata("INSERT INTO chat_history (reciver,message,type,cdate)values("+sqlLiteral(sip_user)+",'"+text+"','s','"+formattedDate+"')");
		}}else{
				
				// This branch runs when the connection exists but is not connected.
				sendofflinemessage();	
			}
	
		}else{
			// This branch runs when no connection has been set.
			sendofflinemessage();	
			
			
		}
		}
	});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		
		menu.add(0, CALL_TO_SOMEONE, 0, R.string.make_call).setIcon(android.R.drawable.ic_menu_call);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.v("invite","prepare menu");	
		boolean result = super.onPrepareOptionsMenu(menu);			
	
		// Items are removed before they are added again, because this runs each time the menu
		// opens. The effect is one clear-all item, shown only while the list holds messages, and
		// one edit item.
		if(messageRows.size()>0){
			menu.removeItem(DELETE_CHAT);
			menu.add(0, DELETE_CHAT, 0, R.string.clear_all).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
				
		}
		else
		{
			menu.removeItem(DELETE_CHAT);
		
		}
		menu.removeItem(EDIT);
		menu.add(0, EDIT, 0, R.string.edit).setIcon(android.R.drawable.ic_menu_edit);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result of the super call is returned whichever item was handled, so the handled
		// cases do not themselves return true.
		boolean result = super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case CALL_TO_SOMEONE: 
			Log.d("call from option", sip_user);
			delnumber=sip_user;
			placeCall();
			break;
		case DELETE_CHAT:
			chat_delete();
			break;
		case EDIT:
			edit(txtNumber.getText().toString(),txtName.getText().toString());
			break;
		}
		return result;
	}

	/**
	 * The arguments only choose the dialog title. The fields start from usernumber and username,
	 * and eid comes from the contacts lookup of usernumber; when no contact matches, eid is null
	 * and becomes the string "null" in the selections, so the updates match no rows.
	 */
	public void edit(String number, String name){
		titleset=get_title(number,name);
		editnumber=usernumber;
		editname=username;
		final Long eid=getID(editnumber);
		View promptsView=LayoutInflater.from(ctx).inflate(R.layout.dialogpopup, null);
		AlertDialog.Builder alert=new AlertDialog.Builder(ctx);
		alert.setIcon(R.drawable.im);
		alert.setView(promptsView);
		alert.setTitle(titleset);
		final EditText inputname=(EditText)promptsView.findViewById(R.id.txtname);
		final EditText inputnum=(EditText)promptsView.findViewById(R.id.txtnum);
		inputname.setText(editname);
		inputnum.setText(editnumber);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				getname=inputname.getText().toString();
				getnum=inputnum.getText().toString();
				// The edit is rejected with a toast when the name is empty or "Unknown", or when
				// the number is empty or "0".
				if(!getname.equals("")&&!getname.equals("Unknown")&&!getnum.equals("")&&!getnum.equals("0")){
					// The phone type is looked up by the old number, before any change, so that
					// the matching phone row can be selected.
					int contact_type=gettype(editnumber);
					ArrayList<ContentProviderOperation> ops=new ArrayList<ContentProviderOperation>();
					// The first operation sets the account type and the account name to null on
					// every raw contact of this contact id.
					ops.add(ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI)
							.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
							.withSelection(ContactsContract.RawContacts.CONTACT_ID+"=?", new String[]{String.valueOf(eid)}).build());
					ContentProviderOperation.Builder builder=ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
					if(!getname.equals("")){
						// The given name gets the new name and the family name is blanked, so
						// the whole entered name lands in one field.
						builder.withSelection(ContactsContract.Data.CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?", new String[]{String.valueOf(eid), StructuredName.CONTENT_ITEM_TYPE});
						builder.withValue(StructuredName.FAMILY_NAME, "");
						builder.withValue(StructuredName.GIVEN_NAME, getname);
						ops.add(builder.build());
					}
					if(!getnum.equals("")){
						// Only the phone row whose type matches the looked-up type is rewritten.
						// Home, mobile and work keep their type; any other type, including 0
						// for no match, falls back to mobile.
						String selectPhone=ContactsContract.Data.CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"='"+Phone.CONTENT_ITEM_TYPE+"' AND "+Phone.TYPE+"=?";
						if(contact_type==Phone.TYPE_HOME){
							String[] phoneArgs={String.valueOf(eid), String.valueOf(Phone.TYPE_HOME)};
							ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
									.withSelection(selectPhone, phoneArgs).withValue(Phone.NUMBER, getnum).build());
						}
						else if(contact_type==Phone.TYPE_MOBILE){
							String[] phoneArgs={String.valueOf(eid), String.valueOf(Phone.TYPE_MOBILE)};
							ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
									.withSelection(selectPhone, phoneArgs).withValue(Phone.NUMBER, getnum).build());
						}
						else if(contact_type==Phone.TYPE_WORK){
							String[] phoneArgs={String.valueOf(eid), String.valueOf(Phone.TYPE_WORK)};
							ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
									.withSelection(selectPhone, phoneArgs).withValue(Phone.NUMBER, getnum).build());
						}
						else{
							String[] phoneArgs={String.valueOf(eid), String.valueOf(Phone.TYPE_MOBILE)};
							ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
									.withSelection(selectPhone, phoneArgs).withValue(Phone.NUMBER, getnum).build());
						}
					}
					// The contacts batch runs first; the local table, the fields and the labels
					// change only if the batch and the SQL update both run without throwing. The
					// table name comes from the "dynamic table name" preference, default
					// "allcontact", and the row is found by the old number. sip_user is not
					// changed, so the chat history stays under the same key.
					try{
						ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
						String dynamic_table=PreferenceManager.getDefaultSharedPreferences(ctx).getString("dynamic table name","allcontact");
						getname=getname.replace("'", "''");
						dbhelp.updatedata("UPDATE '"+dynamic_table+"' SET contact_name='"+getname+"',contact_num='"+getnum.replace("'", "''")+"' where contact_num="+sqlLiteral(editnumber));
						username=getname;
						txtName.setText(getname);
						usernumber=getnum;
						txtNumber.setText(getnum);
					}
					catch(Exception e){
						e.printStackTrace();
						Toast.makeText(ctx, "Exception: "+e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
				else{
					Toast.makeText(ctx, getString(R.string.enter_correct_name), Toast.LENGTH_LONG).show();
				}
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		alert.show();
	}

	/**
	 * Returns the phone type of the first row that the phone lookup finds for number, or 0 when
	 * there is none. edit treats 0 like any other unknown type and falls back to mobile.
	 */
	public int gettype(String number){
		Uri uri=Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c=ctx.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.TYPE}, null, null, null);
		int contactType=c.moveToNext()?c.getInt(c.getColumnIndex(ContactsContract.PhoneLookup.TYPE)):0;
		c.close();
		return contactType;
	}

	/**
	 * Returns the contact _ID of the first row that the phone lookup matches, or null when there
	 * is none.
	 */
	public Long getID(String number){
		Uri uri=Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c=getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
		Long contactId=c.moveToNext()?c.getLong(c.getColumnIndex(ContactsContract.PhoneLookup._ID)):null;
		c.close();
		return contactId;
	}

	/**
	 * Shows the number when the name is "Unknown", otherwise the name. The titleset field is
	 * written as well as returned.
	 */
	private String get_title(String number, String name){
		if(name.equals("Unknown")){
			titleset=number;
		}
		else{
			titleset=name;
		}
		return titleset;
	}
	
	/**
	 * Only reports a missing network with a toast; no call is placed here.
	 */
	private void call(){
		if(!isNetworkAvailable()){
			Toast.makeText(ctx,getString(R.string.no_internet_conn),Toast.LENGTH_SHORT).show();
		}
	}
	 
	 /**
	  * The adapter is cleared before the stored rows are deleted. The history rows are deleted,
	  * active_chat status is set to 0, the of_msg row is removed, and sendflag goes back to 0 so
	  * the next send registers the chat again.
	  */
	 public void chat_delete(){
	 	mList.setAdapter(null);
	 	dbhelp.updatedata("DELETE FROM chat_history where reciver="+sqlLiteral(sip_user));	
	 	dbhelp.updatedata("UPDATE active_chat SET status=0 where c_number="+sqlLiteral(sip_user));
	 	dbhelp.updatedata("DELETE FROM of_msg where r_number="+sqlLiteral(sip_user));
	 	messageRows.clear();
	 	sendflag=0;
	     }
	 @Override
		public void onConfigurationChanged(Configuration newConfig){	
		super.onConfigurationChanged(newConfig);
		
	}
	 /**
	  * Runs the same first-send registration as the online path, then stores the message twice: in
	  * chat_history for display and in offlinemessage with the zone subject str and flag "1". The
	  * text is not trimmed here; only one leading space or newline is dropped, so "  hi" is stored
	  * as " hi".
	  */
	 public void sendofflinemessage()
	 {
		 if(sendflag==0)
			{
				result=dbhelp.fetchdata("active_chat", "c_number="+sqlLiteral(sip_user)+" ");
				if(result.getCount()>0){
					dbhelp.updatedata("UPDATE active_chat SET status=1 where  c_number="+sqlLiteral(sip_user));
					updatetime(sip_user);
				}
				else{
					dbhelp.updatedata("INSERT INTO active_chat (c_number,status)values("+sqlLiteral(sip_user)+",1)");
				}
				result.close();
				Cursor cur=dbhelp.fetchdata("of_msg","r_number="+sqlLiteral(sip_user));
				if(cur.getCount()<=0){
					String formattedDate=currentdatetime();
					dbhelp.updatedata("INSERT INTO of_msg(r_number,msg,last_chat_time)values("+sqlLiteral(sip_user)+",0,'"+formattedDate+"')");
				}
				cur.close();
				sendflag=1;
			}
	 		String text = mSendText.getText().toString();
			 switch (text.length()){
		              case 0:break;
		              case 1: if (text.charAt(0)=='\n'||text.charAt(0)==' ') {
		                        text="";mSendText.setText("");
		                      }break;                           
		              default:if (text.charAt(0)=='\n'||text.charAt(0)==' ') {
		                         text=text.substring(1,text.length());
		                      }break;      
			 }                 
			if(!text.equals("")){
			// The subject string is built the same way as in the online send and saved in the str
			// column, so the queued message keeps its original send time and zone.
			Calendar c=Calendar.getInstance(TimeZone.getDefault());
		    TimeZone  z = c.getTimeZone( );
		    int offset= z.getRawOffset( );
		    if ( z. inDaylightTime( new Date( ) ) ){
		        offset= offset+ z.getDSTSavings( ) ;
		    }
		    int offsetHrs= offset/1000/60/60;
		    int offsetMins= offset/1000/60%60;	                
		    String s=(offset >= 0)? "+":"-";
		    String str=s+"/"+String.valueOf(offsetHrs)+"/"+String.valueOf(offsetMins)+"/"+new Date().getTime();
		    
		    String formattedDate=currentdatetime();
			hm = new HashMap<String, Object>();
	         hm.put(MSG,text);
	         hm.put(FLAG, "s");
	         
	         hm.put(DATE,formattedDate);
	         messageRows.add(hm);
	         mList.setAdapter(new Chatlistadapter(messageRows,ctx));
		    mSendText.setText("");
		    // Quotes are doubled once after the list row is built, and this escaped text is used
		    // in both inserts that follow.
		    text=text.replaceAll("'", "''");	   
		    dbhelp.updatedata("INSERT INTO chat_history (reciver,message,type,cdate)values("+sqlLiteral(sip_user)+",'"+text+"','s','"+formattedDate+"')");
		    String oflag="1";
		    dbhelp.updatedata("INSERT INTO offlinemessage (msgto,msg,str,flag)values("+sqlLiteral(sip_user)+",'"+text+"','"+str+"','"+oflag+"')");
		}
	 }
	 /**
	  * Scans every position and tries each emoticon key; the first key that matches there gets an
	  * ImageSpan, and the scan jumps to the character after the key. In "a:)b" the match at index
	  * 1 spans 1 to 3, and scanning resumes at 3. The spans are added to builder itself, and
	  * builder is returned.
	  */
	 public static Spannable getSmiledText(Context context, Editable builder) {
		 
		   
		    for( int index = 0; index < builder.length(); index++) {
		        for( Map.Entry<String, Integer> entry : emoticons.entrySet() ) {
		            int length = entry.getKey().length();
		            if( index + length > builder.length() )
		                continue;
		            if( builder.subSequence(index, index+length).toString().equals(entry.getKey()) ) {
		               
		                builder.setSpan(new ImageSpan(context, entry.getValue()), index, index+length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		                index += length - 1;
		                break;
		            }
		            
		        }
		       
		       
		    }
		    return builder;	    
		    
		}
	 /**
	  * Stamps of_msg.last_chat_time for usrnum with the current formatted time. Called on the
	  * first send to an active chat and on every pause.
	  */
	 public void updatetime(String usrnum)	
	 {
		 String formattedDate=currentdatetime();
		 dbhelp.updatedata("UPDATE of_msg SET last_chat_time='"+formattedDate+"' where r_number="+sqlLiteral(usrnum));
	 }
	 	 
	    /**
	     * The group id is the id of the view that was long-pressed; COPY is the only item.
	     */
	    @Override
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		    menu.add(v.getId(), COPY, 0, R.string.copy);
		  }
  
	    @Override
	    @SuppressLint("NewApi")
		public boolean onContextItemSelected(MenuItem item) {
		  // The text copied is the stored MSG value, not the smiley-rendered text of the view. The
		  // method returns true for any item.
		  AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		    // The position indexes messageRows directly, which lines up because every adapter is built
		    // from messageRows itself.
		    clip_test= (String) messageRows.get(menuInfo.position).get(MSG);
		  
		  switch (item.getItemId()) {
		  case COPY:
			  clipboard.setText(clip_test);	
			  break;
		 
		  }
		  
		  return true;
		}
	    
	@Override
	public void onResume() {
		Log.v("xmpp", "resume");
		// The system auto-time setting is written to 1 on every resume, before the screen reloads.
		android.provider.Settings.System.putInt(this.getContentResolver(), android.provider.Settings.System.AUTO_TIME, 1);
		String url = "http://" + server_ip + "/sip_chat_api/profile_images/"+usernumber+".jpeg";
		imageLoader.DisplayImage(url, img);
	// Marks the screen as foreground for ConnectionService and clears any chat notification still
	// showing.
	isInbackground=false;
	ConnectionService.isInbackground = isInbackground;
	NotificationManager nMgr =(NotificationManager) ctx.getSystemService(ns);
	nMgr.cancel(NOTIFICATION_ID);
	
	// messageRows is cleared before the reload so that rows from onCreate or an earlier resume do
	// not appear twice.
	messageRows.clear();
		
		super.onResume();
		// The unread count in of_msg is reset to 0, because the conversation is now on screen.
		dbhelp.updatedata("UPDATE of_msg SET msg=0 where r_number="+sqlLiteral(sip_user));
		// Columns 2, 3 and 4 are read as message, type and date, in the order that the inserts
		// write reciver, message, type and cdate. The adapter is reset for each row, and the last
		// one set holds the full list.
		Cursor cur1 = dbhelp.fetchdata("chat_history", "reciver="+sqlLiteral(sip_user));
		if(cur1.getCount()>0){
			cur1.moveToFirst();
			while (!cur1.isAfterLast()) {
				msg = cur1.getString(2);
				type = cur1.getString(3);
				cdate =cur1.getString(4);
				hm = new HashMap<String, Object>();
		         hm.put(MSG, msg);
		         hm.put(FLAG, type);
		         hm.put(DATE, cdate);
		         messageRows.add(hm);
		         mList.setAdapter(new Chatlistadapter(messageRows,ctx));
	      		cur1.moveToNext();
			}
	}
		cur1.close();
	
			
	}

	@Override
	public void onPause() {
		
		Log.v("xmpp", "pause");
		// The background flag is set before the time stamp and before super, so ConnectionService
		// sees the screen as hidden as soon as pause begins.
		isInbackground=true;
		ConnectionService.isInbackground = isInbackground;
		updatetime(sip_user);
		super.onPause();
		dialFeedback.pause();
	}
/**
 * Formats the current time in the default zone and locale as a two-digit day, a month
 * abbreviation, a four-digit year and a 12-hour time with an AM/PM marker.
 */
public String currentdatetime()
{
	 Calendar c=Calendar.getInstance();
	 SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy hh:mm aa");
	   String formattedDate = df.format(c.getTime());
	  
	   return formattedDate;
}	

/**
 * sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so a'b becomes
 * 'a''b'. String.valueOf turns a null into the text null, which is then quoted.
 */
private static String sqlLiteral(String value)
{
	return DatabaseUtils.sqlEscapeString(String.valueOf(value));
}

	@Override
	public void onBackPressed() 
	{   
		
		// The screen is marked as background before leaving, because onPause runs only after this
		// method.
		isInbackground=true;
		ConnectionService.isInbackground = isInbackground;
		// Opened with flag "show", Back also starts Welcome with flag "x".
		if(flag.equals("show"))
		{
		Intent welcome;
		welcome=new Intent(ctx,Welcome.class);
		Bundle bb = new Bundle();
    	bb.putString("flag", "x");
    	welcome.putExtras(bb);   
		startActivity(welcome);
		}
	  
	    super.onBackPressed();
	    
	}
	 /**
	  * The "ofmessage" exit check is repeated when the activity comes back from being stopped, so
	  * the screen also closes on return when the preference is "1".
	  */
	 @Override
		protected void onRestart() {
			Log.v("xmpp", "restart");
			super.onRestart();
			String exit=PreferenceManager.getDefaultSharedPreferences(ctx).getString("ofmessage","0");
			if(exit.equals("1"))
			{
	    		this.finish();	
			}
		}
	 @Override
		protected void onDestroy() {
		 Log.v("xmpp", "ondestroye");
			super.onDestroy();
			// The unbind is wrapped because it throws if the binding is already gone; the failure
			// is only logged.
			try {
				getApplicationContext().unbindService(
						service_connection);
			} catch (Exception e) {
				Log.w(THIS_FILE, "Unable to un bind", e);
			}
			dialFeedback.pause();
		}

	
	    /**
	     * True whenever there is an active network entry; whether that network is actually
	     * connected is not checked.
	     */
	    public boolean isNetworkAvailable() {
	    	    ConnectivityManager connectivityManager 
	    	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    	    return activeNetworkInfo != null;
	    }
		/**
		 * Appends a received message with flag "r". It relies on the statics that onCreate sets
		 * (messageRows, mList, ctx), so it needs an instance to have been created first.
		 */
		public static void showvalue(String recv2, String formattedDate2) {		
		hm = new HashMap<String, Object>();
        hm.put(MSG, recv2);
        hm.put(FLAG, "r");
        hm.put(DATE, formattedDate2);
        messageRows.add(hm);
        mList.setAdapter(new Chatlistadapter(messageRows,ctx));
		}
		/**
		 * The bound SIP service. It is null before binding completes and after a disconnect, and
		 * both call paths check it.
		 */
		private ISipService service;
		

		
	

		/**
		 * Only stores and clears the service interface; calls made before onServiceConnected find
		 * service null.
		 */
		private ServiceConnection service_connection = new ServiceConnection() {
			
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
		public void placeCall() {

			// Calls with no extra options; the number dialed is whatever delnumber holds.
			placeCallWithOption(null);
		}
		
		/**
		 * Required by the listener interface; does nothing on this screen.
		 */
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
		 * Returns early while the service is unbound. Otherwise the account comes from the first
		 * row of the account query. An id of 0 or more dials directly through the service; any
		 * other id except -1 goes to the call-handler plugin, which places the call once it has
		 * loaded.
		 */
		private void placeCallWithOption(Bundle b) {
			System.out.println(service);
			if (service == null) {
				return;
			}
			
			
			Long accountToUse = -1L;
			Cursor c = getContentResolver().query(
					SipProfile.ACCOUNT_URI, null, null,
					null, null);
			System.out.println("Cursor count"+c.getCount());
			c.moveToFirst();
			SipProfile acc = new SipProfile(c);
			c.close();
			if (acc != null) {
				accountToUse = acc.id;
				String toCall = delnumber;
				Log.d("acc Id"+accountToUse,"  Number "+delnumber);
				if (accountToUse >= 0) {
					try {
						service.makeCallWithOptions(toCall, accountToUse.intValue(),
								b);
					} catch (RemoteException e) {
						Log.e(THIS_FILE,
								"Service can't be called to make the call");
					}
				}
				// Finally we can try to get something in plugins
				else if (accountToUse != -1){
					CallHandlerPlugin ch = new CallHandlerPlugin(this
							.getApplicationContext());
					ch
							.loadFrom(accountToUse, toCall,
									new CallHandlerPlugin.OnLoadListener() {
										public void onLoad(CallHandlerPlugin ch) {
											placePluginCall(ch);
										}
									});
				}
			}
		}
		
		/**
		 * Dials voicemail for the first account. A SIP account uses its stored voicemail number,
		 * or asks for one and saves it to that account row. The GSM call handler's account uses
		 * the phone's voicemail number, or shows a notice when there is none.
		 */
		public void placeVMCall() {
			Long accountToUse = -1L;
			Cursor c = getContentResolver().query(
					SipProfile.ACCOUNT_URI, null, null,
					null, null);
			System.out.println("Cursor count"+c.getCount());
			c.moveToFirst();
			SipProfile acc = new SipProfile(c);
			c.close();
			if (acc != null) {
				accountToUse = acc.id;
				if (accountToUse >= 0) {
					SipProfile vmAcc = SipProfile.getProfileFromDbId(this.getApplicationContext(), acc.id, new String[] {
							SipProfile.FIELD_VM_NBR
					});
					if (! TextUtils.isEmpty(vmAcc.vm_nbr)) {
						try {
							service.makeCall(vmAcc.vm_nbr, (int) acc.id);
						} catch (RemoteException e) {
							Log.e(THIS_FILE,
									"Service can't be called to make the call");
						}
					} else {
						final long editedAccId = acc.id;
						
						LayoutInflater factory = LayoutInflater
								.from(getApplicationContext());
						final View textEntryView = factory.inflate(
								R.layout.alert_dialog_text_entry, null);
						
						// The dialog is kept in a field so that the OK handler can find the
						// vmfield view inside it when clicked. The entered number is only saved;
						// no call is placed.
						missingVoicemailDialog = new AlertDialog.Builder(XMPPClient.this)
								.setTitle(acc.display_name)
								.setView(textEntryView).setPositiveButton(
										R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int whichButton) {
												if (missingVoicemailDialog != null) {
													TextView tf = (TextView) missingVoicemailDialog
															.findViewById(R.id.vmfield);
														
													if (tf != null) {
														String vmNumber = tf.getText().toString();
														if(! TextUtils.isEmpty(vmNumber)) {
															ContentValues cv = new ContentValues();
															cv.put(SipProfile.FIELD_VM_NBR, vmNumber);
															int updated = getApplicationContext().getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, editedAccId), cv, null, null);
															Log.d(THIS_FILE, "Updated accounts "+updated);
														}
													}
													missingVoicemailDialog.hide();
												}
											}
										})
								.setNegativeButton(
										R.string.cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int whichButton) {
												if (missingVoicemailDialog != null) {
													missingVoicemailDialog.hide();
												}
											}
										}).create();
						missingVoicemailDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						missingVoicemailDialog.show();
					}
				} else if (accountToUse == CallHandlerPlugin.getAccountIdForCallHandler(
						this, 
						new ComponentName(this, CallHandler.class).flattenToString())
					) {
					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					String vmNumber = tm.getVoiceMailNumber();
					if(!TextUtils.isEmpty(vmNumber)) {
						// If GSM (call handler) we ignore this call
						if(service != null) {
							try {
								service.ignoreNextOutgoingCallFor(vmNumber);
							} catch (RemoteException e) {
								Log.e(THIS_FILE, "Not possible to ignore next");
							}
						}
						// We place it now
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", vmNumber, null));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}else {
						missingVoicemailDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.gsm)
						.setMessage(R.string.no_voice_mail_configured).setPositiveButton(
								R.string.ok,
								new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int whichButton) {
					                	if(missingVoicemailDialog!=null) {
					                		missingVoicemailDialog.hide();
					                	}
					                }
					            }).create();
						missingVoicemailDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						missingVoicemailDialog.show();
					}
				}
			}
			
			
		}
		/**
		 * Holds the voicemail dialog last built, which the button handlers use to reach its views
		 * and to hide it.
		 */
		private AlertDialog missingVoicemailDialog;
		/**
		 * The exclude request goes to the service before the plugin's PendingIntent is sent, so
		 * the service already knows the number when the call starts. A cancelled intent is only
		 * logged.
		 */
		private void placePluginCall(CallHandlerPlugin ch) {
			
				try {
					String nextExclude = ch.getNextExcludeTelNumber();
					
					if(service != null && nextExclude != null) {
						try {
							service.ignoreNextOutgoingCallFor(nextExclude);
						} catch (RemoteException e) {
							Log.e(THIS_FILE, "Impossible to ignore next outgoing call", e);
						}
					}
					
					ch.getIntent().send();
				} catch (PendingIntent.CanceledException e) {
					Log.e(THIS_FILE, "Pending intent cancelled", e);
				}
			
			
		}

		 /**
		  * Reads "Fullname" and "Balance" from the private "Register Preference" file. Missing
		  * keys give empty strings, so the credit label then shows only the euro sign.
		  */
		 private void getNameAndBal()
			{	
				SharedPreferences sh_pref_bal = getSharedPreferences(WIZARD_PREF_NAME, MODE_PRIVATE);
				Fname = sh_pref_bal.getString("Fullname","");
				ubal = sh_pref_bal.getString("Balance", "");	
			}		
}
