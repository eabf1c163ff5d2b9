/*
 * Checks the monitoring buttons of SummaryActivity on a debuggable build, where the start button
 * is shown. Each test gets a seeded device and a fresh activity from the setup method. Clicking
 * start and then stop starts and then stops BatteryMonitorService. When external storage is not
 * writable, the clicks only show a toast.
 */
package com.sec.android.app.controlpanel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.view.View;

import com.sec.android.app.controlpanel.R;
import com.sec.android.app.controlpanel.host.Device;
import com.sec.android.app.controlpanel.service.BatteryMonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/** On a debuggable build (set before the activity class loads). */
@RunWith(RobolectricTestRunner.class)
public class SummaryMonitoringTest {
	private SummaryActivity activity;
	private Application app;

	/**
	 * Runs before each test. The property override comes first so that it is in place when the
	 * activity is built, and the seeded device gives the activity mounted storage to write to.
	 */
	@Before
	public void debuggable() {
		ShadowSystemProperties.override("ro.debuggable", "1");
		Device.seed(Device.load());
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(SummaryActivity.class).setup().get();
		// Both tests click this button, so setup fails early if the debuggable build did not show
		// it.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.start_monitoring).getVisibility());
	}

	@Test
	public void startAndStopTheBatteryLogger() {
		activity.findViewById(R.id.start_monitoring).performClick();
		// The shadow application records each service that is started, so the next one started
		// must be the battery logger.
		assertEquals(BatteryMonitorService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		activity.findViewById(R.id.stop_monitoring).performClick();
		assertEquals(BatteryMonitorService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void withoutWritableStorageItOnlySaysSo() {
		// Setup mounted the storage, and this overrides it with a removed state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity.findViewById(R.id.start_monitoring).performClick();
		// When the storage is not writable, clicking start starts no service and only shows this
		// toast.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("Check the SD card: it is not writable.", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.stop_monitoring).performClick();
		// Stop has nothing to stop, so no service is recorded as stopped either.
		assertNull(shadowOf(app).getNextStoppedService());
	}
}
