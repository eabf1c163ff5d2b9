/*
 * Tests the unused-apps screen, its filter and its notification scheduling. The list, its menus,
 * its row actions and the returned details screen run against the apps from the seeded device
 * file. The PackageIntentReceiver alarm path must post the summary notification only when some app
 * is unused. The static helpers are tested directly: the period filter with and without usage
 * records, and the stored notification time. That time keeps its weekly phase across a boot, and
 * manageAlarm swaps the alarm. The alarms, dialogs and notifications are all read back through
 * Robolectric shadows.
 */
package com.sec.android.app.controlpanel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.app.controlpanel.PackageInfoItem;
import com.sec.android.app.controlpanel.PackageIntentReceiver;
import com.sec.android.app.controlpanel.R;
import com.sec.android.app.controlpanel.host.Device;
import com.sec.android.app.controlpanel.host.UsageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnusedAppsListActivityTest {
	/**
	 * One day in milliseconds, 86400000, the same unit the install and last-used times are shifted
	 * by.
	 */
	private static final long DAY = Device.DAY;
	/**
	 * The action that the repeating alarm sends to PackageIntentReceiver to ask for the
	 * unused-apps notification.
	 */
	private static final String NOTIFY = "com.sec.android.app.controlpanel.action.NOTIFY_UNUSED_APPS";

	/**
	 * Builds and resumes the activity, then lets its background loading run for about 1.5 s of
	 * real time so that the list is filled.
	 */
	private static UnusedAppsListActivity start() {
		UnusedAppsListActivity activity = Robolectric.buildActivity(UnusedAppsListActivity.class).setup().get();
		Device.settle(1500);
		return activity;
	}

	/**
	 * Renders each adapter row fresh and joins its name and size texts. On this screen the size
	 * text holds "Last used: <date>", so a row reads like "Music Last used: 2020/01/31".
	 */
	private static List<String> rows(Activity activity) {
		ListView list = activity.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.app_name)).getText() + " "
					+ ((TextView) row.findViewById(R.id.app_size)).getText());
		}
		return rows;
	}

	/**
	 * The same yyyy/MM/dd form the rows print, so expected rows can be built from raw times.
	 */
	private static String day(long time) {
		return new SimpleDateFormat("yyyy/MM/dd").format(new Date(time));
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void listsAppsUnusedForThePeriodOldestFirstWithTheirMenus() {
		List<Device.App> apps = Device.load();
		Device.seed(apps);
		// The controller is kept so the test can pause and resume the same activity later.
		ActivityController<UnusedAppsListActivity> controller = Robolectric.buildActivity(UnusedAppsListActivity.class).setup();
		Device.settle(1500);
		UnusedAppsListActivity activity = controller.get();
		// The indexes follow the order of the lines in the device file. Music is expected with its
		// install date, so it has no usage record and falls back to install time. The list runs
		// oldest first.
		Device.App music = apps.get(2), game = apps.get(3), weather = apps.get(1);
		assertEquals(Arrays.asList("Music Last used: " + day(music.installedTime), "Game Last used: " + day(game.lastUsed),
				"Weather Last used: " + day(weather.lastUsed)), rows(activity));
		assertEquals("Unused applications: 3", ((TextView) activity.findViewById(R.id.help)).getText().toString());

		// Weather used meanwhile: back on the screen, it is no longer listed
		UsageProvider.LAST_USED.put(weather.pkg, System.currentTimeMillis() - DAY);
		// Pausing and resuming reloads the list, which now reads Weather's new record from one day
		// ago.
		controller.pause().resume();
		Device.settle(500);
		assertEquals(Arrays.asList("Music Last used: " + day(music.installedTime), "Game Last used: " + day(game.lastUsed)),
				rows(activity));

		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Items 15 and 16 (period and notification) are offered, but item 17, the test-mode entry,
		// appears only on a debuggable build.
		assertTrue(menu.findItem(15) != null && menu.findItem(16) != null && menu.findItem(17) == null);

		// six months
		activity.onOptionsItemSelected(new RoboMenuItem(15));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		Device.settle(500);
		// With the longer period, one of the two remaining apps no longer counts as unused.
		assertEquals(2, rows(activity).size());
		assertEquals("Unused applications: 2", ((TextView) activity.findViewById(R.id.help)).getText().toString());

		// weekly notifications: a repeating alarm to the receiver
		activity.onOptionsItemSelected(new RoboMenuItem(16));
		// The time is taken before the choice so the alarm's first trigger can be checked as about
		// 7 days after it.
		long now = System.currentTimeMillis();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		// Choice 1 stores notification period 1, which the alarm below shows is weekly.
		assertEquals(1, UnusedAppsListActivity.getNotificationPeriod(activity));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(7 * DAY, alarm.interval);
		// The first run is one interval ahead, within a second of the click.
		assertTrue(alarm.triggerAtTime - now - 7 * DAY < 1000);
		assertEquals(NOTIFY, shadowOf(alarm.operation).getSavedIntent().getAction());
		assertEquals(PackageIntentReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Delete starts the uninstall screen; a row tap opens the details, and its return reads
		// that package again (here reinstalled a year ago)
		ListView list = activity.findViewById(android.R.id.list);
		View delete = list.getAdapter().getView(0, null, list).findViewById(R.id.delete);
		// The delete control is pressed with a raw down/up touch pair. It starts a screen whose
		// data is the package URI of the first row.
		delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("package:com.android.music", shadowOf(activity).getNextStartedActivity().getDataString());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		// Moving the install time 65 days earlier and reinstalling changes what the package
		// manager reports. The result then shows whether the returned details screen made the
		// adapter reread that item.
		music.installedTime -= 65 * DAY;
		Device.install(music);
		shadowOf(activity).receiveResult(details, Activity.RESULT_OK, null);
		assertEquals(music.installedTime, ((PackageInfoItem) list.getAdapter().getItem(0)).getInstalledTime());
	}

	@Test
	public void theAlarmPostsTheUnusedAppsNotificationWhenThereAreAny() {
		Device.seed(Device.load());
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The receiver is called directly with the alarm's action, as the scheduled PendingIntent
		// would deliver it.
		new PackageIntentReceiver().onReceive(app, new Intent(NOTIFY));
		// The notification is posted under id 8285. Its title counts the three unused apps, and it
		// opens JobManagerActivity.
		Notification notification = shadowOf(nm).getNotification(8285);
		assertEquals("Unused applications: 3", shadowOf(notification).getContentTitle().toString());
		assertEquals("Check the applications not used for 1 month(s).", shadowOf(notification).getContentText().toString());
		assertEquals(JobManagerActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// all used yesterday
		nm.cancelAll();
		for (Device.App used : Device.load())
			UsageProvider.LAST_USED.put(used.pkg, System.currentTimeMillis() - DAY);
		// With every app used one day ago, the same action posts nothing.
		new PackageIntentReceiver().onReceive(app, new Intent(NOTIFY));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void aBlockListedAppsDisabledDeleteButtonIsNotLeftOnARecycledRow() {
		// The feature property names a package whose delete button must be disabled. It is cleared
		// in the finally block so the other tests in the run do not see it.
		System.setProperty("CscFeature_Setting_RemoveDisableButtonInAppMgr", "pkg.blocked");
		try {
			UnusedAppsPackageInfoAdapter adapter = new UnusedAppsPackageInfoAdapter(RuntimeEnvironment.getApplication());
			adapter.setList(Arrays.asList(new PackageInfoItem("pkg.blocked"), new PackageInfoItem("pkg.free")));
			View row = adapter.getView(0, null, null);
			assertFalse(row.findViewById(R.id.delete).isEnabled());
			// Row 0's view is passed back as the recycled view for row 1, so the adapter must
			// enable the button again rather than keep row 0's state.
			assertTrue(adapter.getView(1, row, null).findViewById(R.id.delete).isEnabled());
		} finally {
			System.clearProperty("CscFeature_Setting_RemoveDisableButtonInAppMgr");
		}
	}

	@Test
	public void unusedFilterJudgesByLastUseElseByInstallTime() {
		Context context = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		// The four items cover each case. a has an old record and a recent install, b has a recent
		// record and an old install, and c and d have no record, with a 40-day and a 20-day
		// install.
		PackageInfoItem usedLongAgo = new PackageInfoItem("a"), usedRecently = new PackageInfoItem("b"),
				oldInstall = new PackageInfoItem("c"), newInstall = new PackageInfoItem("d");
		usedLongAgo.setInstalledTime(now - DAY);
		usedRecently.setInstalledTime(now - 400 * DAY);
		oldInstall.setInstalledTime(now - 40 * DAY);
		newInstall.setInstalledTime(now - 20 * DAY);
		List<PackageInfoItem> all = Arrays.asList(usedLongAgo, usedRecently, oldInstall, newInstall);
		HashMap<String, Long> lastUsed = new HashMap<String, Long>();
		lastUsed.put("a", now - 45 * DAY);
		lastUsed.put("b", now - 5 * DAY);

		// By the expected result, the record wins when there is one: a (45 days ago) is kept and b
		// (5 days ago) is dropped despite its 400-day install. Without a record, c (40 days)
		// passes and d (20 days) does not, so the default period's cutoff lies between 20 and 40
		// days.
		assertEquals(Arrays.asList(usedLongAgo, oldInstall),
				UnusedAppsListActivity.removeOverPeriodPackage(context, all, lastUsed));
		assertEquals(now - 45 * DAY, usedLongAgo.getLastAccessedOverPeriodTime());
		// A kept item gets its usage record copied in, and an item judged by install time gets 0.
		assertEquals(0, oldInstall.getLastAccessedOverPeriodTime());
		// With no usage map at all, only install time counts, so b (400 days) and c (40 days) are
		// kept.
		assertEquals(Arrays.asList(usedRecently, oldInstall),
				UnusedAppsListActivity.removeOverPeriodPackage(context, all, null));
	}

	@Test
	public void theNextNotificationKeepsTheStoredPhase() {
		Context context = RuntimeEnvironment.getApplication();
		// Period 1 is weekly, so each stored time is moved by whole weeks into the coming week.
		UnusedAppsListActivity.setNotificationPeriod(context, 1);
		long now = System.currentTimeMillis();
		// The worked cases: 25 days past moves 4 weeks ahead to 3 days ahead. 2 days ahead stays
		// as it is. 20 days ahead moves 2 weeks back to 6 days ahead. The boot action reschedules
		// at that time.
		long[][] storedAndExpected = { { now - 25 * DAY, now + 3 * DAY }, { now + 2 * DAY, now + 2 * DAY },
				{ now + 20 * DAY, now + 6 * DAY } };
		for (long[] times : storedAndExpected) {
			UnusedAppsListActivity.setNextNotifyingTime(context, times[0]);
			new PackageIntentReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
			assertEquals(times[1], UnusedAppsListActivity.getNextNotifyingTime(context));
			assertEquals(times[1], alarms().peekNextScheduledAlarm().triggerAtTime);
			assertEquals(7 * DAY, alarms().peekNextScheduledAlarm().interval);
		}

		// with notifications off a time change leaves the alarm
		UnusedAppsListActivity.setNotificationPeriod(context, 0);
		// With period 0 the time-change action neither rewrites the stored time nor replaces the
		// alarm, so the alarm set for 6 days ahead by the last loop pass remains.
		UnusedAppsListActivity.setNextNotifyingTime(context, now - 25 * DAY);
		new PackageIntentReceiver().onReceive(context, new Intent(Intent.ACTION_TIME_CHANGED));
		assertEquals(now - 25 * DAY, UnusedAppsListActivity.getNextNotifyingTime(context));
		assertEquals(now + 6 * DAY, alarms().peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void manageAlarmCancelsTheOldAndSetsTheNew() {
		Device.seed(Device.load());
		UnusedAppsListActivity activity = start();
		long now = System.currentTimeMillis();
		// The stored period is set before manageAlarm, which is given the old and new periods and
		// the base time.
		UnusedAppsListActivity.setNotificationPeriod(activity, 2);
		activity.manageAlarm(0, 2, now);
		// Going from 0 to period 2 sets an alarm 14 days after the given time and stores that time
		// as the next one.
		assertEquals(now + 14 * DAY, alarms().peekNextScheduledAlarm().triggerAtTime);
		assertEquals(now + 14 * DAY, UnusedAppsListActivity.getNextNotifyingTime(activity));

		UnusedAppsListActivity.setNotificationPeriod(activity, 0);
		activity.manageAlarm(2, 0, now);
		// Going from 2 to 0 cancels the alarm and stores 0 as the next time.
		assertNull(alarms().peekNextScheduledAlarm());
		assertEquals(0, UnusedAppsListActivity.getNextNotifyingTime(activity));
	}
}
