package com.sec.android.app.controlpanel.activity.comparator;

import com.sec.android.app.controlpanel.PackageInfoItem;

import java.util.Comparator;

/**
 * Sorts by installed time with the newest first. Items that are null or have no app name go last.
 */
public class InstalledTimeComparator implements Comparator<PackageInfoItem> {
	public final int compare(PackageInfoItem prevItem,
			PackageInfoItem itemItem) {
		int result=0;
		if (prevItem == null||prevItem.getAppName()==null) {
			return (itemItem == null||itemItem.getAppName()==null) ? 0 : 1;
		} else if (itemItem == null||itemItem.getAppName()==null) {
			return -1;
		}
		long prevVal = prevItem.getInstalledTime();
		long itemVal = itemItem.getInstalledTime();
		if (prevVal > itemVal) {
			result = -1;
		} else if (prevVal == itemVal) {
			result = 0;
		} else {
			result = 1;
		}
		return result;
	}
}
