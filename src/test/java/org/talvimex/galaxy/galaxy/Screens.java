package org.talvimex.galaxy.galaxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ApiServer;
import stubs.Host;

/** Steps the tests take on the app's screens, as a user would. */
final class Screens {

	private Screens() {
	}

	/** Device contacts (two of them SIP users, one starred), the user's settings, and the home screen. */
	static Welcome home() throws Exception {
		ApiServer.start();
		Host.registerContacts();
		Host.addDeviceContact("Bruno Alves", "+49 1555 0101", true);
		Host.addDeviceContact("Carla Dias", "4915550102", false);
		Host.addDeviceContact("Dora Eck", "4915550199", false);
		Host.loadUserSettings();
		Robolectric.buildActivity(ActivityBlank.class).setup();
		return Host.startNextActivity();
	}

	/** The rows of an SQL query on the app's database, each its columns joined by "/". */
	static List<String> table(String sql) {
		List<String> rows = new ArrayList<String>();
		Cursor c = new DatabaseHelper(Host.app()).fetchcalllog(sql);
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.append(i > 0 ? "/" : "").append(c.getString(i));
			}
			rows.add(row.toString());
		}
		c.close();
		return rows;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends android.app.Activity> T tab(android.app.TabActivity tabs, int index) throws Exception {
		tabs.getTabHost().setCurrentTab(index);
		return Host.openCurrentTab(tabs);
	}

	/** The rows that a list shows, each its values under the keys, once it holds count rows. */
	static List<String> rows(ListView list, int count, String... keys) throws InterruptedException {
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 30000);
		return rows(list, keys);
	}

	static List<String> rows(ListView list, String... keys) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			StringBuilder shown = new StringBuilder();
			for (String key : keys) {
				shown.append(shown.length() > 0 ? "/" : "").append(row.get(key));
			}
			rows.add(shown.toString());
		}
		return rows;
	}

	/** Picks a choice of the dialog that the latest click opened. */
	static void choose(String choice) {
		AlertDialog items = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < items.getListView().getCount(); i++) {
			if (choice.equals(items.getListView().getItemAtPosition(i))) {
				shadowOf(items).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + choice);
	}

	static void tapItem(ListView list, int position, String choice) {
		shadowOf(list).performItemClick(position);
		choose(choice);
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
