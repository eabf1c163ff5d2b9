package com.sec.android.app.controlpanel.activity.comparator;

import com.sec.android.app.controlpanel.PackageInfoItem;

import java.util.Comparator;

/**
 * Sorts by code plus data size with the largest first. Items that are null or have no app name go
 * last.
 */
public class PackageSizeComparator implements Comparator<PackageInfoItem> {
	public final int compare(PackageInfoItem prevItem,
			PackageInfoItem itemItem) {
		int result=0;
		if (prevItem == null||prevItem.getAppName()==null) {
			return (itemItem == null||itemItem.getAppName()==null) ? 0 : 1;
		} else if (itemItem == null||itemItem.getAppName()==null) {
			return -1;
		}
		long prevSize = prevItem.getCodeDataSize();
		long itemSize = itemItem.getCodeDataSize();
		if (prevSize > itemSize) {
			result = -1;
		} else if (prevSize == itemSize) {
			result = 0;
		} else {
			result = 1;
		}
		return result;
	}
}
