/*
 * Tests the chat feature end to end against a local XMPP server and a stub API server: sending
 * from the chat screen, the offline queue, receiving through the connection service, the Messages
 * and Compose lists, and profile images. Each test starts from reset static connection state, two
 * local contacts and the SIP lists a refresh would store. A second Smack connection logged in as
 * SIP user 1002 plays the buddy. Services run on their own threads, so results are polled with
 * Host.waitFor under a time limit. tearDown stops the services, closes both test connections and
 * stops the API stub.
 */
package org.talvimex.galaxy.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.talvimex.galaxy.R;
import org.talvimex.galaxy.api.GlobalClass;

import stubs.ApiServer;
import stubs.Host;

/** The chat jobs, with a second XMPP client (Smack) as the buddy Carla Dias, SIP user 1002. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Home screen from which the Messages tab is opened.
	 */
	private Welcome home;
	/**
	 * Direct access to the app's tables, used to seed rows and to change counts behind the
	 * screens' backs.
	 */
	private DatabaseHelper db;
	/**
	 * Opened only by tests that need them; tearDown disconnects whichever is not null.
	 */
	private XMPPConnection buddy;
	private XMPPConnection stranger;

	@Before
	public void setUp() throws Exception {
		// What a new process of the app starts with.
		XMPPClient.connection = null;
		// Static fields can outlive one test, so a connection or SIP user left by an earlier test
		// would otherwise leak into this one.
		ConnectionService.getconnection = null;
		ConnectionService.isInbackground = true;
		ConnectionService.sipuser = "";
		// Chat starts disabled; the tests that open the Messages list or Compose turn it on
		// themselves.
		GlobalClass.getInstance().setIsChatEnable(false);
		home = Screens.home();
		Host.bindSipService();
		db = new DatabaseHelper(Host.app());
		// the state a refresh leaves: the local contacts and the SIP lists
		db.updatedata("INSERT INTO allcontact (contact_name,contact_num,fav) VALUES ('Bruno Alves','4915550101','1')");
		db.updatedata("INSERT INTO allcontact (contact_name,contact_num,fav) VALUES ('Carla Dias','4915550102','0')");
		// The two lists are aligned by position and each entry ends with a comma: the first stored
		// number belongs to SIP user 1001, the second to 1002.
		storeSipLists("4915550101,4915550102,", "1001,1002,");
	}

	/** The SIP lists that a refresh stores. */
	private static void storeSipLists(String numbers, String users) {
		// commit() writes synchronously, so code under test reads the new lists at once.
		android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
				.putString("siparray", numbers).putString("sipuserarray", users).commit();
	}

	@After
	public void tearDown() {
		// Services are stopped first, before the test's own connections are closed and the API
		// stub shuts down.
		Host.stopServices();
		if (buddy != null) {
			buddy.disconnect();
		}
		if (stranger != null) {
			stranger.disconnect();
		}
		ApiServer.stop();
	}

	private void connectApp() throws Exception {
		Host.startServices();
		// Host.waitFor returns at its limit without failing, so the assert that follows turns a
		// login timeout into a clear failure instead of a later null dereference.
		Host.waitFor(() -> XMPPClient.connection != null && XMPPClient.connection.isAuthenticated(), 30000);
		assertTrue("the app logs in to XMPP", XMPPClient.connection != null && XMPPClient.connection.isAuthenticated());
	}

	private PacketCollector buddyOnline() throws Exception {
		// The collector is created before the app connects or sends, so no chat message can arrive
		// unseen; the filter lets through chat-type messages only.
		buddy = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "127.0.0.1"));
		buddy.connect();
		buddy.login("1002", "secret1002");
		return buddy.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
	}

	/** The buddy's next message, while the app's clock runs (the offline queue waits by it). */
	private static Message nextMessage(PacketCollector inbox, long millis) throws InterruptedException {
		// A one-element array lets the lambda keep the polled message; pollResult does not block
		// and yields null until a message is there.
		Message[] got = new Message[1];
		Host.waitFor(() -> (got[0] = (Message) inbox.pollResult()) != null, millis);
		return got[0];
	}

	private void buddySends(String body) {
		// Addressed to the app's user 1000; the subject uses the shape the app itself sends, a
		// sign, two zero fields and the send time in milliseconds.
		Message message = new Message("1000@127.0.0.1", Message.Type.chat);
		message.setBody(body);
		message.setSubject("+/0/0/" + System.currentTimeMillis());
		buddy.sendPacket(message);
	}

	private XMPPClient openChat(String sipUser, String name, String number) throws Exception {
		Intent intent = new Intent(Host.app(), XMPPClient.class);
		intent.putExtra("name", name);
		intent.putExtra("number", number);
		intent.putExtra("flag", "m");
		intent.putExtra("sip_user", sipUser);
		// setup() drives the activity through create, start and resume; idling afterwards lets the
		// screen finish loading its history.
		XMPPClient chat = Robolectric.buildActivity(XMPPClient.class, intent).setup().get();
		Screens.idle();
		return chat;
	}

	private void send(XMPPClient chat, String text) {
		((EditText) chat.findViewById(R.id.sendText)).setText(text);
		chat.findViewById(R.id.send).performClick();
	}

	private static List<String> shown(XMPPClient chat) {
		// Each row reads as "message/flag", where the tests expect flag s for sent and r for
		// received.
		return Screens.rows((ListView) chat.findViewById(R.id.listMessages), "msg", "flag");
	}

	@Test
	public void sendWhenConnectedReachesBuddyWithTimeSubject() throws Exception {
		PacketCollector inbox = buddyOnline();
		connectApp();
		XMPPClient chat = openChat("1002", "Carla Dias", "4915550102");

		// The single leading space is dropped on the way: the buddy receives "hi there".
		send(chat, " hi there");

		Message got = nextMessage(inbox, 20000);
		assertNotNull(got);
		assertEquals("hi there", got.getBody());
		// The subject must be a sign, two possibly negative integers and an unsigned time, all
		// joined by slashes.
		assertTrue(got.getSubject(), got.getSubject().matches("[+-]/-?\\d+/-?\\d+/\\d+"));
		assertEquals(1, Screens.table("select * from chat_history where reciver='1002' and message='hi there' and type='s'").size());
		// Sent live, so nothing is left behind in the offline queue.
		assertTrue(Screens.table("select * from offlinemessage").isEmpty());
	}

	@Test
	public void sendWithoutConnectionQueuesAndDropsOneLeadingBlank() throws Exception {
		// No connectApp call, so the static connection is null and the send must fall back to the
		// queue.
		XMPPClient chat = openChat("1002", "Carla Dias", "4915550102");

		// Two leading spaces become one: exactly one leading blank is removed, so " hi" is queued
		// with flag 1 and also shown as sent.
		send(chat, "  hi");

		assertEquals("[1002/ hi/1]", Screens.table("select msgto,msg,flag from offlinemessage").toString());
		assertEquals("[ hi/s]", shown(chat).toString());
	}

	@Test
	public void queuedMessageReachesBuddyOnceConnectedAndQueueEmpties() throws Exception {
		// Queued while offline; the buddy comes online before the app connects, so its collector
		// sees the later delivery.
		send(openChat("1002", "Carla Dias", "4915550102"), "sent later");
		PacketCollector inbox = buddyOnline();

		connectApp();

		// 45 seconds, because the queue service waits on the app's clock before retrying.
		Message got = nextMessage(inbox, 45000);
		assertNotNull(got);
		assertEquals("sent later", got.getBody());
		// The row is removed only after a successful send, so the wait is needed before checking.
		Host.waitFor(() -> Screens.table("select * from offlinemessage").isEmpty(), 5000);
		assertTrue(Screens.table("select * from offlinemessage").isEmpty());
	}

	@Test
	public void queuedMessageWhoseSendFailsStaysQueued() throws Exception {
		XMPPClient chat = openChat("1002", "Carla Dias", "4915550102");
		send(chat, "sent later");
		send(chat, "kept");
		PacketCollector inbox = buddyOnline();
		connectApp();
		// The interceptor throws for one body only, making that single send fail while the other
		// goes through.
		XMPPClient.connection.addPacketInterceptor(packet -> {
			if ("kept".equals(((Message) packet).getBody())) {
				throw new IllegalStateException("not sent");
			}
		}, new MessageTypeFilter(Message.Type.chat));

		assertEquals("sent later", nextMessage(inbox, 45000).getBody());
		// Waits until one of the two queued rows is gone; the failed one must remain as the only
		// row.
		Host.waitFor(() -> Screens.table("select msg from offlinemessage").size() < 2, 5000);
		assertEquals("[kept]", Screens.table("select msg from offlinemessage").toString());
	}

	@Test
	public void startedAgainTheQueueAndImageServicesKeepTheirOneWorker() {
		// startCommand with start id 1 creates each service's worker thread; a second start with
		// id 2 must reuse it rather than spawn another.
		ServiceController<Offlinemessage_service> offline = Robolectric.buildService(Offlinemessage_service.class).create().startCommand(0, 1);
		ServiceController<Image_sync> images = Robolectric.buildService(Image_sync.class).create().startCommand(0, 1);
		Thread queueWorker = offline.get().notifyingThread;
		Thread imageWorker = images.get().notifyingThread;

		offline.startCommand(0, 2);
		images.startCommand(0, 2);

		assertSame(queueWorker, offline.get().notifyingThread);
		assertSame(imageWorker, images.get().notifyingThread);
		offline.destroy();
		images.destroy();
	}

	@Test
	public void loggedInConnectionIsKeptThroughTheNextRound() throws Exception {
		connectApp();
		XMPPConnection first = XMPPClient.connection;

		// The service's next round comes a minute later; the clock runs ahead of real time here.
		long end = System.currentTimeMillis() + 70000;
		while (XMPPClient.connection == first && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
		}
		// Same object and still authenticated means the round kept the logged-in connection
		// instead of replacing it.
		assertSame(first, XMPPClient.connection);
		assertTrue(first.isAuthenticated());
	}

	@Test
	public void wrongPasswordLeavesTheAppOffline() throws Exception {
		android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("password", "wrong").commit();
		Host.startServices();
		// Here the wait is expected to run out: with the wrong password no connection is ever
		// published, and waitFor does not fail on timeout.
		Host.waitFor(() -> ConnectionService.getconnection != null, 10000);
		assertNull(ConnectionService.getconnection);
	}

	@Test
	public void receivedMessageWithoutSubjectIsStoredAtItsArrival() throws Exception {
		buddyOnline();
		connectApp();

		Message message = new Message("1000@127.0.0.1", Message.Type.chat);
		message.setBody("no time");
		// Sent without a subject, so the app has no send time to read and must use the arrival
		// time.
		buddy.sendPacket(message);

		Host.waitFor(() -> !Screens.table("select * from chat_history").isEmpty(), 20000);
		assertEquals("[1002/no time/r]", Screens.table("select reciver,message,type from chat_history").toString());
		// "dd MMM yyyy" is 2 + 1 + 3 + 1 + 4 = 11 characters, so the first eleven of the stored
		// date must be today's.
		assertEquals(new SimpleDateFormat("dd MMM yyyy").format(new Date()), Screens.table("select cdate from chat_history").get(0).substring(0, 11));
	}

	@Test
	public void notificationNamesTheOneSipBuddyThenAnUnknownSenderByNumber() throws Exception {
		// Only the second contact is a SIP buddy here, so the sender lookup works on a one-entry
		// list.
		storeSipLists("4915550102,", "1002,");
		buddyOnline();
		connectApp();
		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);

		buddySends("hello Anna");
		Host.waitFor(() -> Screens.table("select * from chat_history").size() == 1, 20000);
		// Notification id 11 is reused, so the second message below replaces this one and its
		// ticker can be checked the same way.
		assertEquals("New message:  Carla Dias", shadowOf(notifications).getNotification(11).tickerText.toString());

		stranger = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "127.0.0.1"));
		stranger.connect();
		// User 1003 is not in the stored SIP list, so the ticker falls back to the sender's user
		// id.
		stranger.login("1003", "secret1003");
		Message message = new Message("1000@127.0.0.1", Message.Type.chat);
		message.setBody("who am I");
		message.setSubject("+/0/0/" + System.currentTimeMillis());
		stranger.sendPacket(message);
		Host.waitFor(() -> Screens.table("select * from chat_history").size() == 2, 20000);
		assertEquals("New message:  1003", shadowOf(notifications).getNotification(11).tickerText.toString());
	}

	@Test
	public void receivedMessageIsStoredCountedAndNotifiedInBackground() throws Exception {
		buddyOnline();
		connectApp();

		buddySends("hello Anna");

		Host.waitFor(() -> !Screens.table("select * from chat_history").isEmpty(), 20000);
		// The message is kept as received from 1002.
		assertEquals("[1002/hello Anna/r]", Screens.table("select reciver,message,type from chat_history").toString());
		// One unread message counted for 1002, and its chat marked active with status 1.
		assertEquals("[1002/1]", Screens.table("select r_number,msg from of_msg").toString());
		assertEquals("[1002/1]", Screens.table("select c_number,status from active_chat").toString());
		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("New message:  Carla Dias", shadowOf(notifications).getNotification(11).tickerText.toString());
	}

	@Test
	public void receivedMessageShowsLiveInOpenChatAndIsNotCounted() throws Exception {
		buddyOnline();
		connectApp();
		// With this buddy's chat open, an incoming message goes to the list and no unread count is
		// kept.
		XMPPClient chat = openChat("1002", "Carla Dias", "4915550102");

		buddySends("are you there?");

		Host.waitFor(() -> shown(chat).size() == 1, 20000);
		assertEquals("[are you there?/r]", shown(chat).toString());
		// No of_msg row with a positive count means the message was not counted as unread.
		assertTrue(Screens.table("select * from of_msg where msg>0").isEmpty());
	}

	@Test
	public void subjectTimeIsShownInReceiversTime() {
		// Whatever the sign and the two middle fields, the test expects the result to be only the
		// last field formatted in local time.
		long sent = 1765000000000L;
		String expected = new SimpleDateFormat("dd MMM yyyy hh:mm aa").format(new Date(sent));
		assertEquals(expected, ConnectionService.recvcurrentdatetime("+/5/30/" + sent));
		assertEquals(expected, ConnectionService.recvcurrentdatetime("-/-3/-30/" + sent));
		assertEquals(expected, ConnectionService.recvcurrentdatetime("+/0/0/" + sent));
	}

	@Test
	public void emoticonCopyAndClearOnChatScreen() throws Exception {
		XMPPClient chat = openChat("1002", "Carla Dias", "4915550102");
		EditText input = (EditText) chat.findViewById(R.id.sendText);
		input.setText("ok ");
		input.setSelection(3);

		// Opens the emoticon popup; its content is a scroll container whose first child holds the
		// emoticon views.
		chat.findViewById(R.id.smileimg).performClick();
		ViewGroup scroller = (ViewGroup) shadowOf(Host.app()).getLatestPopupWindow().getContentView();
		((ViewGroup) scroller.getChildAt(0)).getChildAt(15).performClick();
		assertEquals("ok <3", input.getText().toString());

		send(chat, "copy me");
		// RoboMenuItem carries no menu info, so one is supplied pointing at position 0, the row
		// just sent, since the history started empty.
		chat.onContextItemSelected(new RoboMenuItem(XMPPClient.COPY) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		ClipboardManager clipboard = (ClipboardManager) Host.app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy me", clipboard.getText().toString());

		// Clears both the list on screen and the stored history.
		shadowOf(chat).clickMenuItem(XMPPClient.DELETE_CHAT);
		assertTrue(shown(chat).isEmpty());
		assertTrue(Screens.table("select * from chat_history").isEmpty());
	}

	@Test
	public void chatScreenEditRenamesTheContactWithoutAddingOne() throws Exception {
		XMPPClient chat = openChat("1002", "Carla Dias", "4915550102");
		// The edit dialog is the latest alert dialog; confirming saves the typed name.
		shadowOf(chat).clickMenuItem(XMPPClient.EDIT);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.txtname)).setText("Carla Duarte");
		Screens.confirm();

		Cursor phones = Host.app().getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME }, Phone.NUMBER + "=?",
				new String[] { "4915550102" }, null);
		assertTrue(phones.moveToFirst());
		assertEquals("Carla Duarte", phones.getString(0));
		phones.close();
		Cursor raw = Host.app().getContentResolver().query(RawContacts.CONTENT_URI, null, null, null, null);
		// The device starts with three raw contacts, so still three shows the rename changed a
		// contact rather than inserting one.
		assertEquals(3, raw.getCount());
		raw.close();
		// The local contact row is renamed too, matched by its number.
		assertEquals("[Carla Duarte]", Screens.table("select contact_name from allcontact where contact_num='4915550102'").toString());
	}

	private Messages messagesWithChats() throws Exception {
		// Without this the Messages tab would not list chats.
		GlobalClass.getInstance().setIsChatEnable(true);
		// Sent while offline: each send still records a chat with that buddy, one per SIP user.
		send(openChat("1001", "Bruno Alves", "4915550101"), "one");
		send(openChat("1002", "Carla Dias", "4915550102"), "two");
		// Sets the unread count for 1002 to 2 so the list row shows a non-zero count.
		db.updatedata("UPDATE of_msg SET msg=2 WHERE r_number='1002'");
		Messages messages = Screens.tab(home, 2);
		// Called for its effect of waiting until both chats are on screen before the tests go on.
		Screens.rows((ListView) messages.findViewById(R.id.listViewActiveChats), 2, "name");
		return messages;
	}

	@Test
	public void messagesListActiveChatsAndOpenOne() throws Exception {
		Messages messages = messagesWithChats();
		ListView list = (ListView) messages.findViewById(R.id.listViewActiveChats);
		List<String> rows = Screens.rows(list, "name", "sip_user", "msg");
		// Rows are "name/SIP user/unread count"; the first chat has count 0 because nothing was
		// counted for it.
		assertEquals("[Bruno Alves/1001/0, Carla Dias/1002/2]", rows.toString());
		assertEquals(new SimpleDateFormat("dd MMM yyyy").format(new Date()),
				Screens.rows(list, "time").get(1).substring(0, 11));

		// Row 1 is the 1002 chat, and the opened chat screen shows that user in brackets.
		shadowOf(list).performItemClick(1);
		XMPPClient chat = Host.startNextActivity();
		assertEquals("(1002)", ((android.widget.TextView) chat.findViewById(R.id.txtChatSipUser)).getText().toString());
	}

	@Test
	public void messagesListTheOneSipBuddysChatAndFollowARenamedContact() throws Exception {
		storeSipLists("4915550102,", "1002,");
		GlobalClass.getInstance().setIsChatEnable(true);
		send(openChat("1002", "Carla Dias", "4915550102"), "two");
		Messages messages = Screens.tab(home, 2);
		ListView list = (ListView) messages.findViewById(R.id.listViewActiveChats);
		assertEquals("[Carla Dias]", Screens.rows(list, 1, "name").toString());

		db.updatedata("UPDATE allcontact SET contact_name='Carla Duarte' WHERE contact_num='4915550102'");
		// Reloading reads names from the contact table again, so the renamed contact replaces the
		// old name in the list.
		messages.new Background_message().execute();
		Host.waitFor(() -> Screens.rows(list, "name").contains("Carla Duarte"), 10000);
		assertEquals("[Carla Duarte]", Screens.rows(list, "name").toString());
	}

	@Test
	public void messagesDeleteOneAndClearAll() throws Exception {
		Messages messages = messagesWithChats();
		ListView list = (ListView) messages.findViewById(R.id.listViewActiveChats);

		// Long press on row 0 asks for confirmation before deleting that one chat.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Screens.confirm();
		Host.waitFor(() -> Screens.rows(list, "name").size() == 1, 10000);
		assertEquals("[Carla Dias]", Screens.rows(list, "name").toString());

		// The clear button empties the history and leaves no active chats.
		messages.findViewById(R.id.msg_delete).performClick();
		Screens.confirm();
		Host.waitFor(() -> Screens.rows(list, "name").isEmpty(), 10000);
		assertTrue(Screens.table("select * from chat_history").isEmpty());
		assertTrue(Screens.table("select * from active_chat where status=1").isEmpty());
	}

	@Test
	public void messagesSmsFallbackWarnsThenOpensSmsApp() throws Exception {
		Messages messages = Screens.tab(home, 2);
		// A number outside the SIP list gets a warning first; confirming opens the SMS app for
		// that number and closes the Messages screen.
		messages.newActivity("4930999000");

		String warning = Host.app().getString(R.string.chat_warnMsg);
		assertEquals(warning, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(warning.contains("SMS"));
		Screens.confirm();
		Intent sms = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:4930999000", sms.getDataString());
		assertTrue(messages.isFinishing());
	}

	@Test
	public void composeListsSipContactsAndOpensChat() throws Exception {
		GlobalClass.getInstance().setIsChatEnable(true);
		Messages messages = Screens.tab(home, 2);
		messages.findViewById(R.id.imgbtn_compose).performClick();
		Compose_msg compose = Host.startNextActivity();
		ListView list = (ListView) compose.findViewById(R.id.list_compose_msg);
		// Compose lists only contacts with a SIP user, as "name/SIP user", in the order stored.
		assertEquals("[Bruno Alves/1001, Carla Dias/1002]", Screens.rows(list, 2, "contactno", "sip_user").toString());

		// Tapping the first row opens a chat with user 1001.
		shadowOf(list).performItemClick(0);
		XMPPClient chat = Host.startNextActivity();
		assertEquals("(1001)", ((android.widget.TextView) chat.findViewById(R.id.txtChatSipUser)).getText().toString());
	}

	@Test
	public void composeWithOneSipContactListsItsSipUser() throws Exception {
		storeSipLists("4915550101,", "1001,");
		GlobalClass.getInstance().setIsChatEnable(true);
		Messages messages = Screens.tab(home, 2);
		messages.findViewById(R.id.imgbtn_compose).performClick();
		Compose_msg compose = Host.startNextActivity();
		assertEquals("[Bruno Alves/1001]", Screens.rows((ListView) compose.findViewById(R.id.list_compose_msg), 1, "contactno", "sip_user").toString());
	}

	@Test
	public void chatShowsServedProfileImageAndImageSyncClearsCache() throws Exception {
		// Starts with an empty cache so exactly one file is expected after the profile image is
		// loaded and cached.
		new ImageLoader(Host.app()).clearCache();
		XMPPClient chat = openChat("1002", "Carla Dias", "4915550102");
		ImageView image = (ImageView) chat.findViewById(R.id.chat_image);
		Host.waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 20000);
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
		File cache = new File(Host.app().getCacheDir(), "images");
		assertEquals(1, cache.listFiles().length);

		// Starting the image sync service empties the image cache, checked by polling the file
		// count.
		Robolectric.buildService(Image_sync.class).create().startCommand(0, 1);
		Host.waitFor(() -> cache.listFiles().length == 0, 10000);
		assertEquals(0, cache.listFiles().length);
	}
}
