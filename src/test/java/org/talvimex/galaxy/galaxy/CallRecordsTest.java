/*
 * Drives the fourth tab of the home screen, the call records search, with ApiServer answering. A
 * search picks a start and end date through date pickers and taps search. It then waits until the
 * list holds the expected number of rows and flattens each row to its text fields plus the
 * disposition icon's resource id. One test checks the rows for two ranges. The other waits,
 * without searching, for the first alert dialog that is not a progress dialog, and expects it to
 * say no record was found with the list hidden.
 */
package org.talvimex.galaxy.galaxy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.talvimex.galaxy.R;

import stubs.ApiServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class CallRecordsTest {

	private cdrs records;

	@Before
	public void setUp() throws Exception {
		// Index 3 selects the fourth tab, whose activity Screens.tab returns as cdrs.
		records = Screens.tab(Screens.home(), 3);
	}

	@After
	public void tearDown() {
		ApiServer.stop();
	}

	private void pick(int field, int year, int month, int day) {
		records.findViewById(field).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 11 is December and 2026/11/1 shows in the field
		// as 2026/12/1.
		picker.updateDate(year, month, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The rows that a search from one day to another shows, once it shows count rows. */
	private List<String> search(int fromDay, int toDay, int count) throws Exception {
		pick(R.id.edit_date1_th, 2026, 11, fromDay);
		pick(R.id.edit_date2_th, 2026, 11, toDay);
		records.findViewById(R.id.btn_search_th).performClick();

		ListView list = (ListView) records.findViewById(R.id.listCdrs);
		// Waiting for the exact count, not just an adapter, keeps the test from reading a list
		// that is still filling; the wait gives up after 30000 ms.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 30000);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built from the adapter rather than read off the screen, so rows scrolled
			// out of view are included too.
			View row = list.getAdapter().getView(i, null, (ViewGroup) list);
			rows.add(text(row, R.id.txtDate) + "|" + text(row, R.id.txtTime) + "|" + text(row, R.id.txtCallerId) + "|"
					+ text(row, R.id.txtDuration) + "|" + text(row, R.id.txtDebit) + "|" + text(row, R.id.txtDisposition) + "|"
					+ text(row, R.id.txtCallType) + "|"
					+ shadowOf(((ImageView) row.findViewById(R.id.ivDisposition)).getDrawable()).getCreatedFromResId());
		}
		return rows;
	}

	@Test
	public void searchShowsTheRecordsOfTheChosenRange() throws Exception {
		List<String> rows = search(1, 2, 2);
		assertEquals("2026/12/1", ((TextView) records.findViewById(R.id.edit_date1_th)).getText().toString());
		// Fields are date|time|caller|duration|debit|disposition|call type|icon; the debit shows a
		// pound sign and four decimals, e.g. £0.2500, and durations read as minutes and seconds.
		assertEquals("[2026/12/01|09:15:00|Bruno Alves|2 minutes 5 secs|\u00a30.2500|OUTGOING_CALL|STANDARD|" + R.drawable.ic_originator
				+ ", 2026/12/02|18:40:10|Carla Dias|0 minutes 0 secs|\u00a30.0000|MISSED_CALL|STANDARD|" + R.drawable.ic_misscall + "]",
				rows.toString());

		// A range from the 4th to the 4th still returns that day's record, so the end date counts
		// as part of the range.
		assertEquals("[2026/12/04|10:00:00|4915550177|0 minutes 30 secs|\u00a30.0600|INCOMING_CALL|STANDARD|" + R.drawable.ic_incomming_call + "]",
				search(4, 4, 1).toString());
	}

	@Test
	public void rangeWithoutRecordsShowsNoRecordFound() throws Exception {
		// Welcome's progress dialog comes first; the search's dialog is the one after it.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 30000);
		// ProgressDialog extends AlertDialog, which is why the wait above has to exclude it by
		// type.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Record Found!", shadowOf(dialog).getTitle().toString());
		// With no records the list is hidden, not just left empty.
		assertEquals(View.GONE, records.findViewById(R.id.listCdrs).getVisibility());
	}
}
