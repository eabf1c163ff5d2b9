/*
 * Drives the running-apps screen on the seeded device. It checks three rows with RAM and CPU text,
 * sorting by name through the sort dialog, opening an app's details, ending one row and ending all
 * of them. A busy thread keeps this process using CPU while the device settles, so the notes row
 * can show a CPU use above zero.
 */
package com.sec.android.app.controlpanel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.app.controlpanel.PackageInfoItem;
import com.sec.android.app.controlpanel.R;
import com.sec.android.app.controlpanel.Utils;
import com.sec.android.app.controlpanel.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RunningAppsListActivityTest {

	private static String name(ListAdapter adapter, int position) {
		return ((PackageInfoItem) adapter.getItem(position)).getAppName().toString();
	}

	@Test
	public void listsRunningAppsWithRamAndCpuSortsAndEndsThem() throws Exception {
		Device.seed(Device.load());
		RunningAppsListActivity activity = Robolectric.buildActivity(RunningAppsListActivity.class).setup().get();
		// Spins until interrupted so that this process uses CPU during the 2500 settle; it is
		// interrupted right after the settle.
		Thread busy = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
			}
		});
		busy.start();
		Device.settle(2500);
		busy.interrupt();

		ListView list = activity.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// Three running apps from the seeded set are expected, matching the count in the help
		// text.
		assertEquals(3, adapter.getCount());
		assertEquals("Active applications: 3", ((TextView) activity.findViewById(R.id.help)).getText().toString());
		for (int i = 0; i < adapter.getCount(); i++) {
			PackageInfoItem item = (PackageInfoItem) adapter.getItem(i);
			String detail = ((TextView) adapter.getView(i, null, list).findViewById(R.id.app_size)).getText().toString();
			// Each row's detail must read like "RAM: 12.34MB, CPU: 5.00%", with two decimals in
			// both figures.
			assertTrue(detail, detail.matches("RAM: \\d+\\.\\d\\dMB, CPU: \\d+\\.\\d\\d%"));
			if (item.getPackageName().equals("com.example.notes"))
				assertTrue(detail, item.getCpuUsage() > 0 && item.getMemUsage() > 0);
		}

		// sort by name through the sort dialog (the host's showDialog calls only onCreateDialog(int));
		// the choice is kept
		AlertDialog sort = (AlertDialog) activity.onCreateDialog(1, null);
		sort.show();
		// Item 3 must be stored as 3 under runningAppList_sort_order and must order the rows
		// Music, Notes, Weather.
		shadowOf(sort).clickOnItem(3);
		Device.settle(200);
		assertEquals(3, Utils.getIntPref(activity, "runningAppList_sort_order", 0));
		assertEquals("Music", name(adapter, 0));
		assertEquals("Notes", name(adapter, 1));
		assertEquals("Weather", name(adapter, 2));

		// a row tap opens the app's details
		list.performItemClick(adapter.getView(2, null, list), 2, 2);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.weather", details.getData().toString());

		// End on a row stops that package, also when an update drops a row before the kill runs
		ShadowActivityManager am = shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));
		// After the name sort, row 1 is Notes. The first row is dropped from the adapter's base
		// list before the device settles, and only notes must then be stopped. So the kill is
		// expected to follow the package of the pressed row, not its position.
		View end = adapter.getView(1, null, list).findViewById(R.id.kill);
		end.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		end.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		((RunningAppsPackageInfoAdapter) adapter).getBaseAppList().remove(0);
		Device.settle(300);
		assertTrue(am.isPackageForceStopped("com.example.notes"));
		assertTrue(!am.isPackageForceStopped("com.android.music"));

		// End all stops every row's package and says so
		activity.findViewById(R.id.kill_all).performClick();
		// Runs pending main-thread work before the stopped packages and the toast are checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(am.isPackageForceStopped("com.android.music"));
		assertTrue(am.isPackageForceStopped("com.example.weather"));
		assertEquals("All applications ended", ShadowToast.getTextOfLatestToast());
	}
}
