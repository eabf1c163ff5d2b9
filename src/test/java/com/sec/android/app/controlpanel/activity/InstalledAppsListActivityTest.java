/*
 * Exercises the downloaded-apps list on the seeded device. It checks the rows with their size and
 * location text, the status line, and sorting through the options dialog. It also checks the
 * delete button, the details screen with its row refresh on return, package add and remove events,
 * and the cache file written on destroy. The helpers read labels or a row's text through the
 * adapter's getView, so each check sees the text the adapter would draw.
 */
package com.sec.android.app.controlpanel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.app.controlpanel.PackageInfoItem;
import com.sec.android.app.controlpanel.PackageIntentReceiver;
import com.sec.android.app.controlpanel.R;
import com.sec.android.app.controlpanel.Utils;
import com.sec.android.app.controlpanel.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppsListActivityTest {

	/**
	 * Sets the activity up and then calls Device.settle(1500), so every test reads the list only
	 * after that wait.
	 */
	private static ActivityController<InstalledAppsListActivity> start() {
		ActivityController<InstalledAppsListActivity> controller = Robolectric
				.buildActivity(InstalledAppsListActivity.class).setup();
		Device.settle(1500);
		return controller;
	}

	private static ListView list(Activity activity) {
		return activity.findViewById(android.R.id.list);
	}

	private static List<String> labels(Activity activity) {
		List<String> labels = new ArrayList<String>();
		ListView list = list(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.app_name)).getText()
					.toString());
		return labels;
	}

	/**
	 * Finds the row whose item holds the given package and returns the text of one view in it, or
	 * null when no row holds that package.
	 */
	private static String row(Activity activity, String pkg, int view) {
		ListAdapter adapter = list(activity).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((PackageInfoItem) adapter.getItem(i)).getPackageName().equals(pkg))
				return ((TextView) adapter.getView(i, null, list(activity)).findViewById(view)).getText().toString();
		}
		return null;
	}

	@Test
	public void listsDownloadedAppsWithSizeAndPlaceSortsDeletesAndOpensDetails() {
		Device.seed(Device.load());
		InstalledAppsListActivity activity = start().get();
		List<String> labels = labels(activity);
		// Under the default sort Game is expected first, and the system entries Settings and Media
		// storage must not be listed.
		assertEquals("Game", labels.get(0));
		assertTrue(labels.containsAll(List.of("Notes", "Weather", "Music", "Reader")));
		assertFalse(labels.contains("Settings") || labels.contains("Media storage"));
		assertEquals("75.50 MB", row(activity, "com.example.game", R.id.app_size));
		assertEquals("Phone", row(activity, "com.example.game", R.id.install_location));
		assertEquals("SD card", row(activity, "com.example.reader", R.id.install_location));
		String status = ((TextView) activity.findViewById(R.id.status)).getText().toString();
		assertTrue(status, status.matches("Used internal memory: [\\d.]+ [KMGT]?B/[\\d.]+ [KMGT]?B"));

		// sort by name through the menu's dialog; the choice is kept
		activity.onOptionsItemSelected(new RoboMenuItem(11));
		// Dialog item 1 must be stored as 1 under installAppList_sort_order, and it must reorder
		// the rows alphabetically by label.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Device.settle(200);
		assertEquals(1, Utils.getIntPref(activity, "installAppList_sort_order", 0));
		labels = labels(activity);
		assertTrue(labels.toString(), labels.indexOf("Game") < labels.indexOf("Music")
				&& labels.indexOf("Music") < labels.indexOf("Notes") && labels.indexOf("Reader") < labels.indexOf("Weather"));

		// Delete starts the uninstall screen for that package
		ListView list = list(activity);
		int reader = labels.indexOf("Reader");
		View delete = list.getAdapter().getView(reader, null, list).findViewById(R.id.delete);
		// Presses delete with a down event and then an up event; the uninstall intent is then
		// expected as the next started activity.
		delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.reader", uninstall.getDataString());

		// a row tap opens the details; on return that package is read again (moved to the phone)
		list.performItemClick(list.getAdapter().getView(reader, null, list), reader, reader);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		// Installs the fifth loaded app, Reader, again off the SD card before the details result
		// comes back, so its refreshed row must now say Phone.
		Device.App moved = Device.load().get(4);
		moved.sdcard = false;
		Device.install(moved);
		shadowOf(activity).receiveResult(details, Activity.RESULT_OK, null);
		assertEquals("Phone", row(activity, "com.example.reader", R.id.install_location));
	}

	/** A package event delivered to the app's receiver. */
	private static void broadcast(String action, String pkg) {
		new PackageIntentReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent(action, Uri.parse("package:" + pkg)));
	}

	@Test
	public void packagesAddedAndRemovedThroughTheReceiverShowInTheList() {
		Device.seed(Device.load());
		InstalledAppsListActivity activity = start().get();
		Device.install(new Device.App("com.example.fresh", "Fresh"));
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.fresh");
		Device.settle(800);
		assertTrue(labels(activity).contains("Fresh"));

		// The package is removed from the shadow package manager before the broadcast, so the
		// reload cannot find it.
		shadowOf(activity.getPackageManager()).removePackage("com.example.weather");
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.weather");
		Device.settle(800);
		assertFalse(labels(activity).contains("Weather"));
	}

	@Test
	public void namesAndSizesAreCachedOnDestroyAndReadOnTheNextStart() {
		List<Device.App> apps = Device.load();
		Device.seed(apps);
		// Running the activity through to destroy must leave a file named CachedFile in the cache
		// directory.
		start().pause().stop().destroy();
		assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "CachedFile").exists());

		// After a reset the first app is installed again as Renamed. The next start must still
		// show Notes, the name from the cache, and not the package manager's new label.
		Device.reset();
		apps.get(0).label = "Renamed";
		Device.install(apps.get(0));
		InstalledAppsListActivity again = start().get();
		assertTrue(labels(again).contains("Notes"));
		assertFalse(labels(again).contains("Renamed"));
	}
}
