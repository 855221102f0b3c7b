/*
 * Exercises call placement and the Recent call-log tab end to end under Robolectric. Setup empties
 * SipStack's record of dialled URIs, turns chat off, opens the home screen, binds the SIP service
 * and opens the contacts tab. Tests place calls from SIP buddies, all contacts and the chat
 * screen, then check the URIs dialled and the calllog rows SipService writes. Others cover the
 * no-account and ignore-once rules and voicemail numbers stored through AccountsProvider. The rest
 * cover Recent's grouping, row reuse, add-to-contacts, delete and clear-all, with call-log rows
 * inserted directly through DatabaseHelper.
 */
package org.talvimex.galaxy.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.talvimex.galaxy.R;
import org.talvimex.galaxy.api.GlobalClass;
import org.talvimex.galaxy.api.ISipService;
import org.talvimex.galaxy.api.SipProfile;

import sipstack.SipStack;
import stubs.ApiServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

	/**
	 * Row fields read from Recent's list, in the order they are joined in the expected strings.
	 */
	private static final String[] LOG_ROW = { "count", "name", "number", "time", "duration" };

	private Welcome home;
	private Contact_tab contacts;
	private DatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		// SipStack.calls is a class-level list of dialled URIs, so it must be emptied before every
		// test or earlier calls would leak in.
		SipStack.calls.clear();
		// Chat starts disabled; callFromChatScreenButtonAndMenu turns it on for itself.
		GlobalClass.getInstance().setIsChatEnable(false);
		home = Screens.home();
		Host.bindSipService();
		contacts = Screens.tab(home, 0);
		db = new DatabaseHelper(Host.app());
	}

	@After
	public void tearDown() {
		ApiServer.stop();
	}

	private Sipcontacts buddies() throws Exception {
		Sipcontacts buddies = Screens.tab(contacts, 0);
		// The refresh fills the buddy list, and Screens.rows then waits for its two rows.
		shadowOf(buddies).clickMenuItem(Sipcontacts.REFRESH);
		Screens.rows((ListView) buddies.findViewById(R.id.siplistview), 2, "contactno");
		return buddies;
	}

	private static List<String> calllog() {
		return Screens.table("select call_num,call_type,call_time,call_duration from calllog order by id");
	}

	private String voicemailNumber() {
		// Only vm_nbr is projected, so the profile's id comes from getProfileFromDbId setting it
		// to 1, not from the cursor.
		return SipProfile.getProfileFromDbId(Host.app(), 1, new String[] { SipProfile.FIELD_VM_NBR }).vm_nbr;
	}

	@Test
	public void callFromSipBuddiesReachesSipUserAndShowsInRecent() throws Exception {
		Sipcontacts buddies = buddies();
		Screens.tapItem((ListView) buddies.findViewById(R.id.siplistview), 0, "Call");

		// SipService dials sip:<callee>@<server>; here the callee is buddy 1001 and the server
		// preference is 127.0.0.1.
		assertEquals(Arrays.asList("sip:1001@127.0.0.1"), SipStack.calls);
		assertEquals(1, calllog().size());
		// The log keeps the phone number 4915550101 rather than the SIP user 1001. SipService maps
		// users to numbers through the parallel sipuserarray and siparray preferences. The type is
		// 'd', the time follows 'HH:mm:ss,dd MMM yyyy', and the duration is 0 whole seconds.
		assertTrue(calllog().get(0), calllog().get(0).matches("4915550101/d/\\d\\d:\\d\\d:\\d\\d,\\d\\d \\w+ \\d{4}/0"));

		Recent recent = Screens.tab(home, 1);
		List<String> rows = Screens.rows((ListView) recent.findViewById(R.id.listview_calllog), 1, "count", "name", "duration");
		// Recent names the row by matching the logged number to a contact and shows the count (1)
		// and a zero duration as 00:00:00.
		assertEquals("[(1)/Bruno Alves/00:00:00]", rows.toString());
	}

	@Test
	public void callFromAllContacts() throws Exception {
		Allcontacts all = Screens.tab(contacts, 1);
		shadowOf(all).clickMenuItem(Allcontacts.REFRESH);
		ListView list = (ListView) all.findViewById(R.id.MylistView1);
		Screens.rows(list, 3, "contactno");
		Screens.tapItem(list, 1, "Call");

		// The second contact, row 1, is dialled as SIP user 1002.
		assertEquals(Arrays.asList("sip:1002@127.0.0.1"), SipStack.calls);
	}

	@Test
	public void callFromChatScreenButtonAndMenu() throws Exception {
		GlobalClass.getInstance().setIsChatEnable(true);
		Sipcontacts buddies = buddies();
		Screens.tapItem((ListView) buddies.findViewById(R.id.siplistview), 1, "Send message");
		XMPPClient chat = Host.startNextActivity();
		Screens.idle();

		chat.findViewById(R.id.chat_call).performClick();
		// Both the button and the menu item dial, so the same URI is recorded twice.
		shadowOf(chat).clickMenuItem(XMPPClient.CALL_TO_SOMEONE);

		assertEquals(Arrays.asList("sip:1002@127.0.0.1", "sip:1002@127.0.0.1"), SipStack.calls);
	}

	@Test
	public void withNoAccountNoCallIsPlaced() throws Exception {
		// With the accounts table empty, getProfileFromDbId leaves id at -1 and SipService returns
		// before dialling or logging.
		db.updatedata("DELETE FROM accounts");
		Sipcontacts buddies = buddies();
		Screens.tapItem((ListView) buddies.findViewById(R.id.siplistview), 0, "Call");

		assertTrue(SipStack.calls.isEmpty());
		assertTrue(calllog().isEmpty());
	}

	@Test
	public void numberMarkedToIgnoreIsLetGoOnce() throws Exception {
		// onBind returns the service's Stub, and asInterface finds it in the same process by its
		// descriptor, so these calls run directly on the service.
		ISipService service = ISipService.Stub.asInterface(Host.bindSipService().onBind(null));
		service.ignoreNextOutgoingCallFor("1001");
		// The first call matches the marked number, so it is only let go and the mark is cleared;
		// the second call is dialled normally.
		service.makeCall("1001", 1);
		assertTrue(SipStack.calls.isEmpty());
		service.makeCall("1001", 1);
		assertEquals(Arrays.asList("sip:1001@127.0.0.1"), SipStack.calls);
	}

	@Test
	public void voicemailCallsTheStoredNumber() throws Exception {
		android.content.ContentValues cv = new android.content.ContentValues();
		cv.put(SipProfile.FIELD_VM_NBR, "8000");
		// The update goes through AccountsProvider's id URI, so only account 1 gets voicemail
		// number 8000.
		Host.app().getContentResolver().update(android.content.ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1), cv, null, null);
		Sipcontacts buddies = buddies();

		// placeVMCall reads the stored number 8000 and dials it like any SIP user.
		buddies.placeVMCall();

		assertEquals(Arrays.asList("sip:8000@127.0.0.1"), SipStack.calls);
	}

	@Test
	public void voicemailWithoutNumberAsksAndSavesIt() throws Exception {
		Sipcontacts buddies = buddies();

		buddies.placeVMCall();
		// With no stored voicemail number, a dialog asks for one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.vmfield)).setText("8001");
		Screens.confirm();

		// Confirming stores 8001 on account 1 and dials nothing.
		assertEquals("8001", voicemailNumber());
		assertTrue(SipStack.calls.isEmpty());
	}

	private Recent recentWithCalls() throws Exception {
		db.updatedata("INSERT INTO allcontact (contact_name,contact_num,fav) VALUES ('Bruno Alves','4915550101','1')");
		// call_duration is in seconds: 3725 shows as 01:02:05 and 65 as 00:01:05.
		db.updatedata("INSERT INTO calllog (call_num,call_type,call_time,call_duration) VALUES ('4915550101','d','14:05:09,01 Dec 2026','3725')");
		db.updatedata("INSERT INTO calllog (call_num,call_type,call_time,call_duration) VALUES ('4915550177','d','18:40:10,02 Dec 2026','7')");
		db.updatedata("INSERT INTO calllog (call_num,call_type,call_time,call_duration) VALUES ('4915550101','d','09:15:00,03 Dec 2026','65')");
		Recent recent = Screens.tab(home, 1);
		// Three seeded calls for two numbers collapse into two rows.
		Screens.rows((ListView) recent.findViewById(R.id.listview_calllog), 2, LOG_ROW);
		return recent;
	}

	private static void longPress(Recent recent, int position, String choice) {
		ListView list = (ListView) recent.findViewById(R.id.listview_calllog);
		// The long-press listener is called directly, with no row view, and the named choice is
		// then picked from the menu.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		Screens.choose(choice);
	}

	@Test
	public void recentGroupsCallsByNumberWithNameTimeAndDuration() throws Exception {
		Recent recent = recentWithCalls();
		// A number with no contact shows as Unknown. Bruno Alves's group shows a count of (2), and
		// the time and duration of his first logged call: 14:05:09 as 02:05 PM, and 3725 s as
		// 01:02:05.
		assertEquals("[(1)/Unknown/4915550177/06:40 PM,02 Dec 2026/00:00:07, (2)/Bruno Alves/4915550101/02:05 PM,01 Dec 2026/01:02:05]",
				Screens.rows((ListView) recent.findViewById(R.id.listview_calllog), LOG_ROW).toString());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void recentRowRecycledForAnotherNumberShowsAndChecksThatNumber() throws Exception {
		// Lists 4915550101 in the siparray preference, which the recycled row is then checked
		// against.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("siparray", "4915550101,").commit();
		db.updatedata("INSERT INTO allcontact (contact_name,contact_num,fav) VALUES ('Bruno Alves','4915550101','1')");
		db.updatedata("INSERT INTO calllog (call_num,call_type,call_time,call_duration) VALUES ('4915550177','m','18:40:10,02 Dec 2026','7')");
		for (int i = 0; i < 2; i++) {
			db.updatedata("INSERT INTO calllog (call_num,call_type,call_time,call_duration) VALUES ('4915550101','d','09:15:00,03 Dec 2026','65')");
		}
		Recent recent = Screens.tab(home, 1);
		ListView list = (ListView) recent.findViewById(R.id.listview_calllog);
		Screens.rows(list, 2, LOG_ROW);
		Calllogadaptor adapter = (Calllogadaptor) list.getAdapter();

		// The view made for position 1 is passed back as convertView for position 0, so every
		// field must be rewritten for the new number.
		View row = adapter.getView(0, adapter.getView(1, null, list), list);
		// The reused row shows the name, a count of two, 65 s as 00:01:05 and the raw call_time
		// text.
		assertEquals("Bruno Alves/(2)/00:01:05/09:15:00,03 Dec 2026", text(row, R.id.txtname) + "/" + text(row, R.id.txtcount) + "/"
				+ text(row, R.id.txtduration) + "/" + text(row, R.id.txtrealtime));
		// Position 1 is the missed call ('m') from 4915550177; the name on its reused view must
		// not stay red.
		assertNotEquals(Color.RED, ((TextView) row.findViewById(R.id.txtname)).getCurrentTextColor());
		// The call icon must be the very bitmap held in the adapter's field d.
		assertSame(adapter.d, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgcall)).getDrawable()).getBitmap());
		row.findViewById(R.id.imgbtn).performClick();
		// Tapping the row's button sets the adapter's flag to 1.
		assertEquals(1, adapter.flag);
	}

	@Test
	public void recentAddsUnknownNumberToContactsButNotWithoutName() throws Exception {
		Recent recent = recentWithCalls();
		longPress(recent, 0, "Add to contacts");
		// Confirming with an empty name is refused with a toast, and nothing is added.
		Screens.confirm();
		assertEquals("Enter a correct name and number", ShadowToast.getTextOfLatestToast());

		longPress(recent, 0, "Add to contacts");
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Gerd Hahn");
		Screens.confirm();

		ListView list = (ListView) recent.findViewById(R.id.listview_calllog);
		// The list reloads after the save, so the test waits up to 30000 ms for the new name to
		// appear.
		Host.waitFor(() -> Screens.rows(list, "name").contains("Gerd Hahn"), 30000);
		// The newly named number stays ahead of Bruno Alves.
		assertEquals("[Gerd Hahn, Bruno Alves]", Screens.rows(list, "name").toString());
	}

	@Test
	public void recentDeletesOneNumbersLog() throws Exception {
		Recent recent = recentWithCalls();
		// Position 1 is Bruno Alves's group; deleting it removes both of his rows and leaves only
		// the other number's call.
		longPress(recent, 1, "Delete log");
		assertEquals(Arrays.asList("4915550177/d/18:40:10,02 Dec 2026/7"), calllog());
		assertEquals("[Unknown]", Screens.rows((ListView) recent.findViewById(R.id.listview_calllog), "name").toString());
	}

	@Test
	public void recentClearsAllByButtonAndByMenu() throws Exception {
		Recent recent = recentWithCalls();
		recent.findViewById(R.id.btndel).performClick();
		// Each clear asks for confirmation before emptying the log.
		Screens.confirm();
		assertTrue(calllog().isEmpty());

		// Inserting the calls again makes sure the menu path clears a log that is not empty.
		recent = recentWithCalls();
		shadowOf(recent).clickMenuItem(Recent.CLEAR_CALLLOG);
		Screens.confirm();
		assertTrue(calllog().isEmpty());
	}
}
