/*
 * Checks the test-mode menu entry of UnusedAppsListActivity on a debuggable build. Choosing it
 * turns test mode on and reschedules the notification alarm at test-mode intervals.
 */
package com.sec.android.app.controlpanel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;

import com.sec.android.app.controlpanel.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

/** On a debuggable build (set before the activity class loads). */
@RunWith(RobolectricTestRunner.class)
public class UnusedAppsTestModeTest {
	@Test
	public void theTestModeEntrySwitchesModeAndReschedules() {
		// The override comes before the activity is built, so the screen sees a debuggable build
		// and offers the extra entry.
		ShadowSystemProperties.override("ro.debuggable", "1");
		Device.seed(Device.load());
		UnusedAppsListActivity activity = Robolectric.buildActivity(UnusedAppsListActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Item 17 is the test-mode entry, which the non-debuggable test finds absent.
		assertNotNull(menu.findItem(17));

		activity.onOptionsItemSelected(new RoboMenuItem(17));
		// Choice 1 turns test mode on, and the stored flag reads back as 1.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(1, UnusedAppsListActivity.getIsTestMode(activity));
		// the default notification period (index 3) is every 30 minutes in test mode
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
		assertEquals(30 * 60 * 1000L, alarm.interval);
		// The first trigger falls within one 30-minute interval from now.
		assertTrue(alarm.triggerAtTime - System.currentTimeMillis() <= 30 * 60 * 1000L);
	}
}
