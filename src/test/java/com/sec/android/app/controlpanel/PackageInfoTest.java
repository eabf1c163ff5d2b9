/*
 * Drives PackageInfo against apps seeded into the Robolectric device. It checks which running
 * packages the running list keeps, which packages killAll stops at levels 2 and 4 and the toast it
 * shows, and how a granted permission maps a package to a restart action. Each test seeds its own
 * apps with Device.seed before it calls PackageInfo.getInstance. Results are read through the
 * shadow ActivityManager, through ShadowToast or from the returned items.
 */
package com.sec.android.app.controlpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.sec.android.app.controlpanel.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackageInfoTest {
	/**
	 * Importance values from RunningAppProcessInfo, given to each seeded process as the third
	 * argument of run().
	 */
	private static final int FOREGROUND = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	private static final int BACKGROUND = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;

	/**
	 * Marks a seeded app as a system app and returns it, so it can be wrapped inline in a seed
	 * list.
	 */
	private static Device.App system(Device.App app) {
		app.system = true;
		return app;
	}

	/**
	 * Of seven running apps, only the plain task, the system task and com.android.music are
	 * expected, in seeding order. The plain service, the system service, the settings task and the
	 * plain process are left out.
	 */
	@Test
	public void runningListHoldsTasksAndServicesOfMustBeShownPackagesButNoHiddenOnes() {
		Device.seed(Arrays.asList(
				new Device.App("com.example.task", "Task").run("task", Device.SELF, FOREGROUND),
				system(new Device.App("com.example.systemtask", "System task")).run("task", Device.SELF, FOREGROUND),
				new Device.App("com.example.service", "Service").run("service", Device.SELF, BACKGROUND),
				new Device.App("com.android.music", "Music").run("service", Device.SELF, BACKGROUND),
				system(new Device.App("com.example.systemservice", "System service")).run("service", Device.SELF, BACKGROUND),
				new Device.App("com.android.settings", "Settings").run("task", Device.SELF, FOREGROUND),
				new Device.App("com.example.process", "Process").run("process", Device.SELF, BACKGROUND)));
		List<String> shown = new ArrayList<String>();
		for (PackageInfoItem item : PackageInfo.getInstance(RuntimeEnvironment.getApplication()).getRunningAppPackageList())
			shown.add(item.getPackageName());
		assertEquals(Arrays.asList("com.example.task", "com.example.systemtask", "com.android.music"), shown);
	}

	/**
	 * At level 2 the background process, the background task and the perceptible process are
	 * stopped, giving a count of 3. The foreground task, the service and settings keep running.
	 * Level 4 then also stops the foreground task and the service, while settings still stays.
	 */
	@Test
	public void killAllStopsByLevel() {
		Device.seed(Arrays.asList(
				new Device.App("com.example.background", "Background").run("process", Device.SELF, BACKGROUND),
				new Device.App("com.example.backtask", "Back task").run("task", Device.SELF, BACKGROUND),
				new Device.App("com.example.front", "Front").run("task", Device.SELF, FOREGROUND),
				new Device.App("com.example.service", "Service").run("service", Device.SELF, BACKGROUND),
				new Device.App("com.android.settings", "Settings").run("process", Device.SELF, BACKGROUND),
				// judged alone, not by the hidden package before it
				new Device.App("com.example.perceptible", "Perceptible").run("process", Device.SELF,
						ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE)));
		Context context = RuntimeEnvironment.getApplication();
		ShadowActivityManager am = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));

		PackageInfo.getInstance(context).killAll(2);
		assertTrue(am.isPackageForceStopped("com.example.background"));
		assertTrue(am.isPackageForceStopped("com.example.backtask"));
		assertFalse(am.isPackageForceStopped("com.example.front"));
		assertFalse(am.isPackageForceStopped("com.example.service"));
		assertFalse(am.isPackageForceStopped("com.android.settings"));
		assertTrue(am.isPackageForceStopped("com.example.perceptible"));
		assertEquals("3 applications ended", ShadowToast.getTextOfLatestToast());

		PackageInfo.getInstance(context).killAll(4);
		assertTrue(am.isPackageForceStopped("com.example.front"));
		assertTrue(am.isPackageForceStopped("com.example.service"));
		assertFalse(am.isPackageForceStopped("com.android.settings"));
	}

	/**
	 * A package granted the force-stop intent permission must map to its package name plus
	 * .RESTART_PACKAGE_ACTION. Its item in the installed list must still report the flag as set.
	 */
	@Test
	public void theRestartPermissionIsNotOverwrittenByTheMemoryCleanOne() throws Exception {
		Device.seed(Arrays.asList(new Device.App("com.example.mail", "Mail")));
		Context context = RuntimeEnvironment.getApplication();
		android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo("com.example.mail", 0);
		info.requestedPermissions = new String[] { "com.sec.android.app.controlpanel.permission.GET_INTENT_ACTION_AFTER_FORCESTOP" };
		info.requestedPermissionsFlags = new int[] { android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED };
		// Installs the edited PackageInfo again so that the package manager reports the granted
		// permission before PackageInfo reads it.
		shadowOf(context.getPackageManager()).installPackage(info);
		PackageInfo packageInfo = PackageInfo.getInstance(context);
		assertEquals("com.example.mail.RESTART_PACKAGE_ACTION", packageInfo.getIntentActionAfterKilledPkg("com.example.mail"));
		for (PackageInfoItem item : packageInfo.getInstallAppPackageList())
			if (item.getPackageName().equals("com.example.mail"))
				assertTrue(item.isGetIntentActionAfterForceStop());
	}
}
