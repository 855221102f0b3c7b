/*
 * Checks that the launcher activity, once set up, starts Welcome as its next activity and finishes
 * itself.
 */
package org.talvimex.galaxy.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityBlankTest {

	@Test
	public void launcherOpensWelcomeAndFinishes() {
		// setup() takes the activity through create, start and resume, so anything it launches in
		// those steps has been recorded.
		ActivityBlank blank = Robolectric.buildActivity(ActivityBlank.class).setup().get();
		Intent next = shadowOf(blank).getNextStartedActivity();
		assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
		assertTrue(blank.isFinishing());
	}
}
