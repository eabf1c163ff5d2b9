/*
 * Checks the RAM screen's used/total text and its progress bar against the device's memory
 * figures. It then checks that the clear button stops only some of the seeded packages and shows
 * their count, and that the button stays disabled until a second of main-looper time has passed.
 */
package com.sec.android.app.controlpanel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sec.android.app.controlpanel.R;
import com.sec.android.app.controlpanel.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RamUseageActivityTest {
	@Test
	public void showsUsedAndTotalRamAndClearsBackgroundApps() {
		Device.seed(Device.load());
		RamUseageActivity activity = Robolectric.buildActivity(RamUseageActivity.class).setup().get();
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memory);
		// The total comes from the MemTotal: figure in kilobytes times 1024, and used is the total
		// minus availMem. The progress is used*100/total, so 1,500 MB used of 3,000 MB gives 50.
		long total = Device.meminfo("MemTotal:") * 1024;
		long used = total - memory.availMem;
		assertEquals(Formatter.formatFileSize(activity, used) + "/" + Formatter.formatFileSize(activity, total),
				((TextView) activity.findViewById(R.id.memory_available_text)).getText().toString());
		assertEquals(used * 100 / total, ((ProgressBar) activity.findViewById(R.id.mem_percentage)).getProgress());

		// Of the seeded apps, weather and game are expected to be stopped while notes, music and
		// settings keep running, giving a count of 2.
		activity.findViewById(R.id.clear_button).performClick();
		assertTrue(shadowOf(am).isPackageForceStopped("com.example.weather"));
		assertTrue(shadowOf(am).isPackageForceStopped("com.example.game"));
		assertFalse(shadowOf(am).isPackageForceStopped("com.example.notes"));
		assertFalse(shadowOf(am).isPackageForceStopped("com.android.music"));
		assertFalse(shadowOf(am).isPackageForceStopped("com.android.settings"));
		assertEquals("2 applications ended", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.findViewById(R.id.clear_button).isEnabled());
		// The button is off right after the click and must be back on once one second of posted
		// main-thread work has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.findViewById(R.id.clear_button).isEnabled());
	}
}
