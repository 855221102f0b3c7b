/*
 * Tests the contact tabs: SIP buddies, all contacts and favourites, against device contacts in the
 * contacts provider and a stub API server that reports which numbers are SIP users. The device
 * starts with three contacts; the first two numbers belong to SIP users 1001 and 1002, the third
 * to none. A refresh copies the device contacts into a local table, asks the server for SIP users
 * and stores matching number and user lists in shared preferences, which the lists and dialogs
 * then read. Helpers flatten provider rows, local rows and list rows into "a/b/c" strings so whole
 * states compare in one assert.
 */
package org.talvimex.galaxy.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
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

import stubs.ApiServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * List row fields, read in this order and joined by "/"; a contact with no SIP user shows an
	 * empty last field, as in "name/number/".
	 */
	private static final String[] ROW = { "contactno", "duration", "sip_user" };

	private Contact_tab contacts;

	@Before
	public void setUp() throws Exception {
		// Tab 0 of home is the contacts screen; within it tab 0 is SIP buddies, 1 all contacts and
		// 2 favourites.
		contacts = Screens.tab(Screens.home(), 0);
	}

	@After
	public void tearDown() {
		ApiServer.stop();
	}

	private static ListView list(Sipcontacts buddies) {
		return (ListView) buddies.findViewById(R.id.siplistview);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(Host.app());
	}

	private Sipcontacts refreshedBuddies() throws Exception {
		Sipcontacts buddies = Screens.tab(contacts, 0);
		// Refresh runs the full copy and server lookup; the row read after it waits for the two
		// SIP buddies to appear.
		shadowOf(buddies).clickMenuItem(Sipcontacts.REFRESH);
		Screens.rows(list(buddies), 2, ROW);
		return buddies;
	}

	private List<String> deviceContacts() {
		List<String> found = new ArrayList<String>();
		// Sorted by display name so the expected strings have a fixed order.
		Cursor c = Host.app().getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER },
				null, null, "display_name");
		while (c.moveToNext()) {
			found.add(c.getString(0) + "/" + c.getString(1));
		}
		c.close();
		return found;
	}

	private List<String> localContacts() {
		// The local table's name comes from a preference, with allcontact as the default; rows are
		// name, number and favourite flag, sorted by name.
		return Screens.table("select contact_name,contact_num,fav from '"
				+ prefs().getString("dynamic table name", "allcontact") + "' order by contact_name");
	}

	private void fillContactDialog(String name, String number) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.txtname)).setText(name);
		((EditText) dialog.findViewById(R.id.txtnum)).setText(number);
		// Confirming runs the dialog's save path with whatever was typed.
		Screens.confirm();
	}

	@Test
	public void refreshStoresDeviceContactsAndSipListsAndShowsBuddies() throws Exception {
		Sipcontacts buddies = refreshedBuddies();

		// All three device contacts are copied, not just SIP ones; the first is starred with flag
		// 1.
		assertEquals("[Bruno Alves/4915550101/1, Carla Dias/4915550102/0, Dora Eck/4915550199/0]", localContacts().toString());
		assertEquals("4915550101,4915550102,", prefs().getString("siparray", ""));
		assertEquals("1001,1002,", prefs().getString("sipuserarray", ""));
		assertEquals("[Bruno Alves/4915550101/1001, Carla Dias/4915550102/1002]",
				Screens.rows(list(buddies), 2, ROW).toString());
	}

	@Test
	public void sipBuddiesAreFetchedForStoredNumbersWhenNoListIsStored() throws Exception {
		new DatabaseHelper(Host.app()).updatedata("INSERT INTO allcontact (contact_name,contact_num,fav) VALUES ('Carla Dias','4915550102','0')");
		// With the service flag set and stored numbers to check, opening the tab asks the server
		// without a refresh.
		prefs().edit().putString("check service start or not", "1").putString("all contact for get sipbuddies", "4915550102,4915550199").commit();

		Sipcontacts buddies = Screens.tab(contacts, 0);

		assertEquals("[Carla Dias/4915550102/1002]", Screens.rows(list(buddies), 1, ROW).toString());
		// Only the one SIP number is kept, and in this path it is stored without a trailing comma,
		// unlike after a refresh.
		assertEquals("4915550102", prefs().getString("siparray", ""));
	}

	@Test
	public void withNoNumbersStoredBuddiesSayNone() throws Exception {
		// Service flag set but no stored numbers, so there is nothing to look up and the tab
		// reports no buddies.
		prefs().edit().putString("check service start or not", "1").commit();
		Screens.tab(contacts, 0);
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("No SIP buddies", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newContactGoesToDeviceAndLocalTable() throws Exception {
		Sipcontacts buddies = refreshedBuddies();
		shadowOf(buddies).clickMenuItem(Sipcontacts.NEW_CONTACT);
		fillContactDialog("Fritz Gans", "4915550177");

		assertTrue(deviceContacts().contains("Fritz Gans/4915550177"));
		// A new contact gets no favourite flag, so the local row ends in null.
		assertTrue(localContacts().contains("Fritz Gans/4915550177/null"));
	}

	@Test
	public void contactDialogRefusesBadNamesAndNumbers() throws Exception {
		Sipcontacts buddies = refreshedBuddies();
		// Empty name, the name "Unknown", empty number and the number "0" are each rejected with
		// the same toast.
		String[][] bad = { { "", "4915550177" }, { "Unknown", "4915550177" }, { "Fritz Gans", "" }, { "Fritz Gans", "0" } };
		for (String[] input : bad) {
			// Reset so each input's toast is checked on its own rather than the previous one.
			ShadowToast.reset();
			shadowOf(buddies).clickMenuItem(Sipcontacts.NEW_CONTACT);
			fillContactDialog(input[0], input[1]);
			assertEquals("Enter a correct name and number", ShadowToast.getTextOfLatestToast());
		}
		// Three contacts in both places means none of the rejected inputs was saved.
		assertEquals(3, deviceContacts().size());
		assertEquals(3, localContacts().size());
	}

	@Test
	public void editChangesDeviceContactAndLocalRow() throws Exception {
		Sipcontacts buddies = refreshedBuddies();
		Screens.tapItem(list(buddies), 1, "Edit");
		fillContactDialog("Carla Duarte", "4915550102");

		assertTrue(deviceContacts().toString(), deviceContacts().contains("Carla Duarte/4915550102"));
		// Three raw contacts still, so the edit updated the existing contact.
		assertEquals(3, rawContacts().size());
		assertTrue(localContacts().contains("Carla Duarte/4915550102/0"));
		ListView list = list(buddies);
		// The list reloads on its own thread; the renamed contact keeps its SIP user 1002.
		Host.waitFor(() -> Screens.rows(list, ROW).contains("Carla Duarte/4915550102/1002"), 30000);
		assertEquals("[Bruno Alves/4915550101/1001, Carla Duarte/4915550102/1002]", Screens.rows(list, ROW).toString());
	}

	/** Contact ids one above the raw contact ids, as after the provider has joined raw contacts. */
	private static void joinContactIds() {
		// Raw contact n gets contact id n + 1 in both the raw contacts and data tables, so raw 1
		// becomes contact 2; a delete that used one id in place of the other would hit the wrong
		// contact.
		for (long raw = 3; raw >= 1; raw--) {
			ContentValues joined = new ContentValues();
			joined.put(RawContacts.CONTACT_ID, raw + 1);
			String[] args = { String.valueOf(raw) };
			Host.app().getContentResolver().update(RawContacts.CONTENT_URI, joined, RawContacts._ID + "=?", args);
			Host.app().getContentResolver().update(ContactsContract.Data.CONTENT_URI, joined, ContactsContract.Data.RAW_CONTACT_ID + "=?", args);
		}
	}

	@Test
	public void deleteRemovesDeviceContactLocalRowAndSipNumber() throws Exception {
		joinContactIds();
		Sipcontacts buddies = refreshedBuddies();
		Screens.tapItem(list(buddies), 0, "Delete");
		Screens.confirm();

		assertEquals("[Carla Dias/4915550102, Dora Eck/4915550199]", deviceContacts().toString());
		assertEquals("[Carla Dias/4915550102/0, Dora Eck/4915550199/0]", localContacts().toString());
		// The deleted contact's number is also taken out of the stored SIP number list.
		assertFalse(prefs().getString("siparray", "").contains("4915550101"));
		// One SIP buddy left, and the list stays visible with it.
		assertEquals(1, (list(buddies)).getAdapter().getCount());
		assertEquals(View.VISIBLE, list(buddies).getVisibility());
	}

	@Test
	public void sipBuddiesStoreAndShowASingleSipContact() throws Exception {
		// Removing raw contact 2 leaves only the first contact as a SIP user.
		Host.app().getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts._ID + "=?", new String[] { "2" });
		Sipcontacts buddies = Screens.tab(contacts, 0);
		shadowOf(buddies).clickMenuItem(Sipcontacts.REFRESH);

		assertEquals("[Bruno Alves/4915550101/1001]", Screens.rows(list(buddies), 1, ROW).toString());
		assertEquals("4915550101,", prefs().getString("siparray", ""));
	}

	@Test
	public void sipBuddiesRefreshWithoutServerClosesItsDialog() throws Exception {
		// With the server stopped the lookup fails, yet the progress dialog must still close and a
		// toast follow.
		ApiServer.stop();
		Sipcontacts buddies = Screens.tab(contacts, 0);
		shadowOf(buddies).clickMenuItem(Sipcontacts.REFRESH);

		Host.waitFor(() -> !buddies.pdialog.isShowing(), 30000);
		assertFalse(buddies.pdialog.isShowing());
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("No SIP buddies", ShadowToast.getTextOfLatestToast());
	}

	private static ListView list(Allcontacts all) {
		return (ListView) all.findViewById(R.id.MylistView1);
	}

	private Allcontacts refreshedAllContacts(int count) throws Exception {
		Allcontacts all = Screens.tab(contacts, 1);
		shadowOf(all).clickMenuItem(Allcontacts.REFRESH);
		// Waits until count rows are on screen; non-SIP contacts are listed here too.
		Screens.rows(list(all), count, ROW);
		return all;
	}

	private List<String> rawContacts() {
		List<String> found = new ArrayList<String>();
		Cursor c = Host.app().getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.ACCOUNT_TYPE },
				null, null, RawContacts._ID);
		while (c.moveToNext()) {
			found.add(c.getString(0) + "/" + c.getString(1));
		}
		c.close();
		return found;
	}

	@Test
	public void allContactsShowEveryContactWithSipUsers() throws Exception {
		Allcontacts all = refreshedAllContacts(3);
		assertEquals("[Bruno Alves/4915550101/1001, Carla Dias/4915550102/1002, Dora Eck/4915550199/]",
				Screens.rows(list(all), ROW).toString());
		// The stub records each request as "scheme path"; the SIP lookup must go over https only.
		assertTrue(ApiServer.requests.contains("https /API/get_sip_contact.php"));
		assertFalse(ApiServer.requests.contains("http /API/get_sip_contact.php"));
	}

	@Test
	public void allContactsFastScrollJumpsToTheFirstRowOfEachLetter() throws Exception {
		// Adds a fourth contact whose name sorts between the second and third.
		Host.addDeviceContact("Chris Fox", "4915550188", false);
		myListAdapter adapter = (myListAdapter) list(refreshedAllContacts(4)).getAdapter();
		assertEquals("[B, C, D]", Arrays.toString(adapter.getSections()));
		// Sorted rows start B, C, C, D, so section B begins at 0, C at 1 and D at 3, skipping the
		// second C row.
		assertEquals(Arrays.asList(0, 1, 3),
				Arrays.asList(adapter.getPositionForSection(0), adapter.getPositionForSection(1), adapter.getPositionForSection(2)));
	}

	@Test
	public void allContactsEditChangesOnlyThatContactsAccount() throws Exception {
		ContentValues account = new ContentValues();
		account.put(RawContacts.ACCOUNT_TYPE, "org.example.sync");
		// Every raw contact is given the same account type first.
		Host.app().getContentResolver().update(RawContacts.CONTENT_URI, account, null, null);
		Allcontacts all = refreshedAllContacts(3);
		Screens.tapItem(list(all), 2, "Edit");
		fillContactDialog("Dora Eckert", "4915550199");

		assertTrue(deviceContacts().contains("Dora Eckert/4915550199"));
		// The test expects only the edited third raw contact to lose its account type, while the
		// others keep theirs.
		assertEquals("[1/org.example.sync, 2/org.example.sync, 3/null]", rawContacts().toString());
	}

	@Test
	public void allContactsDeleteRemovesThatContactWhereContactAndRawIdsDiffer() throws Exception {
		// With contact and raw ids apart, deleting the first row must still remove that contact
		// only.
		joinContactIds();
		Allcontacts all = refreshedAllContacts(3);
		Screens.tapItem(list(all), 0, "Delete");
		Screens.confirm();

		assertEquals("[Carla Dias/4915550102, Dora Eck/4915550199]", deviceContacts().toString());
		assertEquals("[Carla Dias/4915550102/0, Dora Eck/4915550199/0]", localContacts().toString());
	}

	@Test
	public void allContactsStoreShowAndDeleteASingleSipContact() throws Exception {
		Host.app().getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts._ID + "=?", new String[] { "2" });
		Allcontacts all = refreshedAllContacts(2);
		assertEquals("4915550101,", prefs().getString("siparray", ""));
		assertEquals("[Bruno Alves/4915550101/1001, Dora Eck/4915550199/]", Screens.rows(list(all), ROW).toString());

		Screens.tapItem(list(all), 0, "Delete");
		Screens.confirm();
		// Deleting the only SIP contact leaves an empty string, not a missing value, which is why
		// the default here is "0".
		assertEquals("", prefs().getString("siparray", "0"));
		// getdata reloads the list from stored data, and idling lets that finish before the rows
		// are read.
		all.getdata();
		Screens.idle();
		assertEquals("[Dora Eck/4915550199/]", Screens.rows(list(all), 1, ROW).toString());
	}

	@Test
	public void allContactsRefreshWithoutServerOrNetworkClosesDialogAndReloads() throws Exception {
		ApiServer.stop();
		// The server is down, yet the list still fills with all three device contacts.
		Allcontacts all = refreshedAllContacts(3);
		Host.waitFor(() -> !all.pdialog.isShowing(), 30000);
		assertFalse(all.pdialog.isShowing());

		ConnectivityManager network = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network; the refresh below must still show the new fourth contact, close its
		// dialog and report the missing connection.
		shadowOf(network).setActiveNetworkInfo(null);
		Host.addDeviceContact("Chris Fox", "4915550188", false);
		shadowOf(all).clickMenuItem(Allcontacts.REFRESH);
		Screens.rows(list(all), 4, ROW);
		Host.waitFor(() -> !all.pdialog.isShowing(), 30000);
		assertFalse(all.pdialog.isShowing());
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouritesShowTheStarredContact() throws Exception {
		refreshedBuddies();
		Fav_contacts favourites = Screens.tab(contacts, 2);
		// Only the starred contact is listed, and its SIP user field reads null.
		assertEquals("[Bruno Alves/4915550101/null]", Screens.rows((ListView) favourites.findViewById(R.id.MylistView1), 1, ROW).toString());
	}
}
