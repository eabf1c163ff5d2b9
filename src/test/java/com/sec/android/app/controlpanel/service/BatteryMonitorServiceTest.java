/*
 * Runs BatteryMonitorService against a seeded device and real files under the storage folder.
 * While it runs, a sampling broadcast appends a battery line and a CPU block to matching Batt_ and
 * Cpu_ text files and schedules the next run. Destroying the service drops a queued sample,
 * releases its wake lock, cancels the alarm and removes the notification. When the battery log
 * cannot be opened, the service stops itself and leaves neither a notification nor an alarm.
 */
package com.sec.android.app.controlpanel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sec.android.app.controlpanel.BatteryInfo;
import com.sec.android.app.controlpanel.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorServiceTest {
	/**
	 * Returns the latest-modified .txt file in the storage folder with the given prefix, modified
	 * at or after since, or null when there is none.
	 */
	private static File newest(String prefix, long since) {
		File found = null;
		for (File f : new File(Device.STORAGE).listFiles())
			if (f.getName().startsWith(prefix) && f.getName().endsWith(".txt") && f.lastModified() >= since
					&& (found == null || f.lastModified() > found.lastModified()))
				found = f;
		return found;
	}

	@Test
	public void logsBatteryAndCpuOnEachRunWhileItsNotificationShows() throws Exception {
		Device.seed(Device.load());
		Application app = RuntimeEnvironment.getApplication();
		// Truncated to the whole second, so a file time kept in whole seconds still counts as
		// written since this start.
		long since = System.currentTimeMillis() / 1000 * 1000;
		ServiceController<BatteryMonitorService> service = Robolectric.buildService(BatteryMonitorService.class).create();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating the service alone posts its notification.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		int[] seen = new int[1];
		// The observer records the voltage that BatteryInfo parses from the broadcast. The main
		// looper is idled so the broadcast is delivered before the check.
		BatteryInfo.getInstance(app).registerObserver(o -> seen[0] = ((BatteryInfo) o).getVoltage());
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 77).putExtra("voltage", 4012));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4012, seen[0]);
		for (long end = System.currentTimeMillis() + 200; System.currentTimeMillis() < end;) {
			// some CPU time for this process to show in the CPU block
		}
		app.sendBroadcast(new Intent("com.sec.android.app.controlpanel.intent.RUN"));
		shadowOf(Looper.getMainLooper()).idle();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		long next = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		// After a run the next alarm is due in a bit under 30 s to 35 s.
		assertTrue("next run in " + next, next > 29000 && next <= 35000);

		// a sample still queued when the service goes is dropped, with its wake lock
		app.sendBroadcast(new Intent("com.sec.android.app.controlpanel.intent.RUN"));
		// Only the first queued task runs, so a sample is still pending when the service is
		// destroyed.
		shadowOf(Looper.getMainLooper()).runOneTask();
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		File batt = newest("Batt_", since);
		File cpu = newest("Cpu_", since);
		String line = new String(Files.readAllBytes(batt.toPath()));
		// The battery file holds exactly one line: a time, a number, a true flag, then the
		// broadcast's level 77 and voltage 4012. The dropped second sample added nothing.
		assertTrue(line, line.matches("\\d+:\\d+:\\d+,\\d+,true,77,4012\n"));
		String block = new String(Files.readAllBytes(cpu.toPath()));
		// The CPU block opens with a SEQ number and a 12-digit stamp, and has at least one per-pid
		// line with a two-decimal percentage.
		assertTrue(block, block.matches("(?s)SEQ:\\d+ \\d{12}\n.*\\[\\d+\\]: +\\d+\\.\\d\\d%\n.*"));
		// Both files of a run share the same stamp after their prefix.
		assertTrue(cpu.getName().equals(batt.getName().replace("Batt_", "Cpu_")));
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void stopsWhenItsLogFileCannotBeOpened() {
		Device.seed(Device.load());
		Application app = RuntimeEnvironment.getApplication();
		// a folder stands at the battery log's path, for this minute and the next
		File[] folders = new File[2];
		for (int i = 0; i < 2; i++) {
			String minute = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis() + i * 60000L));
			folders[i] = new File(Device.STORAGE, "Batt_" + minute + ".txt");
			folders[i].delete();
			folders[i].mkdir();
		}
		try {
			ServiceController<BatteryMonitorService> service = Robolectric.buildService(BatteryMonitorService.class).create();
			assertTrue(shadowOf(service.get()).isStoppedBySelf());
			service.destroy();
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(0, shadowOf(nm).getAllNotifications().size());
			assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		} finally {
			// The folders are removed even when an assertion fails, so later runs can create these
			// logs.
			for (File folder : folders)
				folder.delete();
		}
	}
}
