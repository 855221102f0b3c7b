/*
 * The start: launches ActivityBlank under Robolectric with the host part, after the API server
 * stand-in is up and the user's settings are loaded, and prints what the home screen shows.
 * Run it with stubs/start (it is no test: surefire runs it only when asked by name).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.talvimex.galaxy.R;
import org.talvimex.galaxy.galaxy.ActivityBlank;
import org.talvimex.galaxy.galaxy.Welcome;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ApiServer.start();
		Host.registerContacts();
		Host.loadUserSettings();
		Robolectric.buildActivity(ActivityBlank.class).setup();
		Welcome home = Host.startNextActivity();
		Host.startServices();
		TextView credit = (TextView) home.findViewById(R.id.textViewBalance);
		Host.waitFor(() -> credit.getText().length() > 0, 30000);
		StringBuilder shown = new StringBuilder("\n== Home screen\nName:   ")
				.append(((TextView) home.findViewById(R.id.txtviewuname)).getText())
				.append("\nCredit: ").append(credit.getText()).append("\nTabs:  ");
		for (String tag : new String[] { "contacts", "recent", "messages", "cdrs" }) {
			shown.append(" [").append(shadowOf(shadowOf(home.getTabHost()).getSpecByTag(tag)).getIndicatorLabel()).append("]");
		}
		System.out.println(shown.append("\n"));
		Host.stopServices();
		ApiServer.stop();
	}
}
