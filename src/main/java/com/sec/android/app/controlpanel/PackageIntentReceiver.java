/*
 * Broadcast receiver that keeps the package items in step with package events and posts the
 * unused-app notification. Add, remove, change, replace and data-clear events, and packages coming
 * back from external storage, update the package in PackageInfo's list and then call
 * PackageInfo.refresh. A restart refreshes the item and sends the follow-up action registered in
 * SpecialPackageList. A custom action posts the notification, and boot or clock changes recompute
 * the next notification time through UnusedAppsListActivity.
 */
package com.sec.android.app.controlpanel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.secutil.Log;

import com.sec.android.app.controlpanel.activity.JobManagerActivity;
import com.sec.android.app.controlpanel.activity.UnusedAppsListActivity;

import java.util.HashMap;
import java.util.List;

public class PackageIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
				|| intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
				|| intent.getAction().equals(Intent.ACTION_PACKAGE_CHANGED)
				|| intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)
				|| intent.getAction().equals(Intent.ACTION_PACKAGE_DATA_CLEARED)

		) {
			// These broadcasts carry a package: URI whose scheme-specific part is the package
			// name.
			String packageName = intent.getData().getSchemeSpecificPart();
			Log.secV("PackageIntentReceiver", "onReceive() intent:" + intent + " pkg:" + packageName + " action:"
					+ intent.getAction());
			// A package that can no longer be found is dropped from the list before
			// PackageInfo.refresh runs.
			PackageInfo.getInstance(context.getApplicationContext()).updateInstalledPackageList(packageName);
			PackageInfo.getInstance(context.getApplicationContext()).refresh();
		} else if (intent.getAction().equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)) {
			// The affected packages arrive as a list extra instead of a URI. Refresh runs once per
			// package, so a list of three packages refreshes three times.
			String[] packageList = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
			if (packageList != null) {
				for (String packageName : packageList) {
					Log.secV("PackageIntentReceiver", "onReceive() intent:" + intent + " pkg:" + packageName
							+ " action:" + intent.getAction());
					PackageInfo.getInstance(context.getApplicationContext()).updateInstalledPackageList(
							packageName);

					PackageInfo.getInstance(context.getApplicationContext()).refresh();
				}
			}
		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_RESTARTED)) {
			String packageName = intent.getData().getSchemeSpecificPart();
			PackageInfoItemFactory.getInstance(context.getApplicationContext()).updatePackageInfoItem(packageName);
			// The action is non-null only if the package was registered, either from the built-in
			// table or because it holds the force-stop permission.
			String action = SpecialPackageList.getInstance().getIntentActionAfterKilledPkg(packageName);
			Log.secV("PackageIntentReceiver", "onReceive() Restart " + "PackageName: " + packageName + " Action:"
					+ action);
			if (action != null) {
				context.sendBroadcast(new Intent(action));
			}
		} else if ("com.sec.android.app.controlpanel.action.NOTIFY_UNUSED_APPS".equals(intent.getAction())) {
			Log.secD("PackageIntentReceiver", "ACTION_NOTIFY_UNUSED_APPS");
			addUnusedAppNotification(context);
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Log.secD("PackageIntentReceiver", "BOOT_COMPLETED");
			UnusedAppsListActivity.calculateAndSetNextNotifyingTime(context);
		} else if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
			Log.secD("PackageIntentReceiver", "ACTION_TIME_CHANGED");
			UnusedAppsListActivity.calculateAndSetNextNotifyingTime(context);
		}
	}

	/**
	 * Keeps the installed apps left after UnusedAppsListActivity filters them against the saved
	 * last-used list. If any remain, posts a low-priority, auto-cancelling notification that opens
	 * JobManagerActivity with the extra set.
	 */
	private void addUnusedAppNotification(Context context) {
		/* Intent opened when the notification is tapped */
		Intent listIntent = new Intent(context, JobManagerActivity.class);
		listIntent.putExtra("notificaiton_unusedaapp_start", true);
		// Request code 0 and flags 0 mean an existing PendingIntent for an equal intent is reused.
		PendingIntent listPI = PendingIntent.getActivity(context, 0, listIntent, 0);

		/* count list, and size */
		PackageInfo pkgInfo = PackageInfo.getInstance(context);
		List<PackageInfoItem> pkgList = pkgInfo.getInstallAppPackageList();
		HashMap<String, Long> prefList = UnusedAppsListActivity.readLastUsedOverPeriodList(context);
		List<PackageInfoItem> realMatchList = UnusedAppsListActivity.removeOverPeriodPackage(context, pkgList,
				prefList);
		int itemCount = realMatchList.size();

		if (itemCount > 0) {
			/* Set notification content */
			StringBuilder strContent = new StringBuilder(context.getResources().getString(
					R.string.unused_applications));
			// With three matching apps the title reads as the unused_applications string followed
			// by ": 3".
			strContent.append(": " + itemCount);

			Notification.Builder builder = new Notification.Builder(context)
					.setContentIntent(listPI).setAutoCancel(true).setShowWhen(false).setOngoing(false)
					.setPriority(Notification.PRIORITY_LOW).setTicker(strContent.toString())
					.setSmallIcon(R.drawable.notify_jobmanager).setContentTitle(strContent.toString());

			// A test-mode value of 0 uses the notify_text resource with the current period. Any
			// other value builds the text from the period string followed by a fixed sentence.
			if (UnusedAppsListActivity.getIsTestMode(context) == 0) {
				builder.setContentText(context.getString(R.string.notify_text, UnusedAppsListActivity.getPeriodCurrentValue(context)));
			} else {
				builder.setContentText(UnusedAppsListActivity.getPeriodString(context, UnusedAppsListActivity.getUnusedPeriod(context)) +
						"동안 사용하지 않은 앱들을 확인하세요.");
			}

			Notification notification = builder.build();

			NotificationManager mgmNotification = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancelling the same id first removes the earlier notification, so only the newest is
			// shown.
			mgmNotification.cancel(8285);
			mgmNotification.notify(8285, notification);
		} else {
			Log.d("PackageIntentReceiver", "Unused over period is 0");
		}
	}
}
