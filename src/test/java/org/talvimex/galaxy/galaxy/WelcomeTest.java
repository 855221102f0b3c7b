package org.talvimex.galaxy.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.talvimex.galaxy.R;

import stubs.ApiServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	/**
	 * ApiServer.start returns at once while a server runs, so stopping after each test lets the
	 * next one clear the request log and bind the ports anew; stop does nothing in a test that
	 * never started it.
	 */
	@After
	public void stopServer() {
		ApiServer.stop();
	}

	private Welcome openHome() throws Exception {
		Robolectric.buildActivity(ActivityBlank.class).setup();
		Welcome home = Host.startNextActivity();
		TextView credit = (TextView) home.findViewById(R.id.textViewBalance);
		// waitFor returns after 30 s even when the text is still empty, so a timeout shows up as a
		// failed text assertion instead of a hang.
		Host.waitFor(() -> credit.getText().length() > 0, 30000);
		return home;
	}

	@Test
	public void homeShowsNameAndServerCreditAndOpensEachTab() throws Exception {
		ApiServer.start();
		Host.loadUserSettings();
		Welcome home = openHome();

		assertEquals("Anna Berg", ((TextView) home.findViewById(R.id.txtviewuname)).getText().toString());
		assertEquals("\u20ac12.50", ((TextView) home.findViewById(R.id.textViewBalance)).getText().toString());
		assertEquals("12.50", PreferenceManager.getDefaultSharedPreferences(home).getString("credit", ""));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Class<?>[] tabs = { Contact_tab.class, Recent.class, Messages.class, cdrs.class };
		for (int i = 0; i < tabs.length; i++) {
			home.getTabHost().setCurrentTab(i);
			assertEquals(tabs[i], Host.openCurrentTab(home).getClass());
		}

		// getNextStartedService takes the started intents from a queue one by one, so these three
		// lines also check the order in which the app asked for the services.
		assertEquals(ConnectionService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
		assertEquals(Offlinemessage_service.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
		assertEquals(Image_sync.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void creditWithOneDecimalShowsTwo() throws Exception {
		ApiServer.start();
		Host.loadUserSettings();
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("username", "1002").commit();
		Welcome home = openHome();

		assertEquals("\u20ac7.50", ((TextView) home.findViewById(R.id.textViewBalance)).getText().toString());
	}

	@Test
	public void withServerDownHomeShowsStoredCredit() throws Exception {
		// No server is started here, so the credit shown can only come from the stored preference,
		// 7.25.
		Host.loadUserSettings();
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("credit", "7.25").commit();
		Welcome home = openHome();

		assertEquals("\u20ac7.25", ((TextView) home.findViewById(R.id.textViewBalance)).getText().toString());
	}
}
