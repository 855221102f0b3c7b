package org.talvimex.galaxy.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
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

	private static final String[] ROW = { "contactno", "duration", "sip_user" };

	private Contact_tab contacts;

	@Before
	public void setUp() throws Exception {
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
		shadowOf(buddies).clickMenuItem(Sipcontacts.REFRESH);
		Screens.rows(list(buddies), 2, ROW);
		return buddies;
	}

	private List<String> deviceContacts() {
		List<String> found = new ArrayList<String>();
		Cursor c = Host.app().getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER },
				null, null, "display_name");
		while (c.moveToNext()) {
			found.add(c.getString(0) + "/" + c.getString(1));
		}
		c.close();
		return found;
	}

	private List<String> localContacts() {
		return Screens.table("select contact_name,contact_num,fav from '"
				+ prefs().getString("dynamic table name", "allcontact") + "' order by contact_name");
	}

	private void fillContactDialog(String name, String number) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.txtname)).setText(name);
		((EditText) dialog.findViewById(R.id.txtnum)).setText(number);
		Screens.confirm();
	}

	@Test
	public void refreshStoresDeviceContactsAndSipListsAndShowsBuddies() throws Exception {
		Sipcontacts buddies = refreshedBuddies();

		assertEquals("[Bruno Alves/4915550101/1, Carla Dias/4915550102/0, Dora Eck/4915550199/0]", localContacts().toString());
		assertEquals("4915550101,4915550102,", prefs().getString("siparray", ""));
		assertEquals("1001,1002,", prefs().getString("sipuserarray", ""));
		assertEquals("[Bruno Alves/4915550101/1001, Carla Dias/4915550102/1002]",
				Screens.rows(list(buddies), 2, ROW).toString());
	}

	@Test
	public void sipBuddiesAreFetchedForStoredNumbersWhenNoListIsStored() throws Exception {
		new DatabaseHelper(Host.app()).updatedata("INSERT INTO allcontact (contact_name,contact_num,fav) VALUES ('Carla Dias','4915550102','0')");
		prefs().edit().putString("check service start or not", "1").putString("all contact for get sipbuddies", "4915550102,4915550199").commit();

		Sipcontacts buddies = Screens.tab(contacts, 0);

		assertEquals("[Carla Dias/4915550102/1002]", Screens.rows(list(buddies), 1, ROW).toString());
		assertEquals("4915550102", prefs().getString("siparray", ""));
	}

	@Test
	public void withNoNumbersStoredBuddiesSayNone() throws Exception {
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
		assertTrue(localContacts().contains("Fritz Gans/4915550177/null"));
	}

	@Test
	public void contactDialogRefusesBadNamesAndNumbers() throws Exception {
		Sipcontacts buddies = refreshedBuddies();
		String[][] bad = { { "", "4915550177" }, { "Unknown", "4915550177" }, { "Fritz Gans", "" }, { "Fritz Gans", "0" } };
		for (String[] input : bad) {
			ShadowToast.reset();
			shadowOf(buddies).clickMenuItem(Sipcontacts.NEW_CONTACT);
			fillContactDialog(input[0], input[1]);
			assertEquals("Enter a correct name and number", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(3, deviceContacts().size());
		assertEquals(3, localContacts().size());
	}

	@Test
	public void editChangesDeviceContactAndLocalRow() throws Exception {
		Sipcontacts buddies = refreshedBuddies();
		Screens.tapItem(list(buddies), 1, "Edit");
		fillContactDialog("Carla Duarte", "4915550102");

		assertTrue(deviceContacts().toString(), deviceContacts().contains("Carla Duarte/4915550102"));
		assertTrue(localContacts().contains("Carla Duarte/4915550102/0"));
		ListView list = list(buddies);
		Host.waitFor(() -> Screens.rows(list, ROW).contains("Carla Duarte/4915550102/1002"), 30000);
		assertEquals("[Bruno Alves/4915550101/1001, Carla Duarte/4915550102/1002]", Screens.rows(list, ROW).toString());
	}

	@Test
	public void deleteRemovesDeviceContactLocalRowAndSipNumber() throws Exception {
		Sipcontacts buddies = refreshedBuddies();
		Screens.tapItem(list(buddies), 0, "Delete");
		Screens.confirm();

		assertEquals("[Carla Dias/4915550102, Dora Eck/4915550199]", deviceContacts().toString());
		assertEquals("[Carla Dias/4915550102/0, Dora Eck/4915550199/0]", localContacts().toString());
		assertFalse(prefs().getString("siparray", "").contains("4915550101"));
		assertEquals(1, (list(buddies)).getAdapter().getCount());
	}

	@Test
	public void allContactsShowEveryContactWithSipUsers() throws Exception {
		Allcontacts all = Screens.tab(contacts, 1);
		shadowOf(all).clickMenuItem(Allcontacts.REFRESH);
		assertEquals("[Bruno Alves/4915550101/1001, Carla Dias/4915550102/1002, Dora Eck/4915550199/]",
				Screens.rows((ListView) all.findViewById(R.id.MylistView1), 3, ROW).toString());
	}

	@Test
	public void favouritesShowTheStarredContact() throws Exception {
		refreshedBuddies();
		Fav_contacts favourites = Screens.tab(contacts, 2);
		assertEquals("[Bruno Alves/4915550101/null]", Screens.rows((ListView) favourites.findViewById(R.id.MylistView1), 1, ROW).toString());
	}
}
