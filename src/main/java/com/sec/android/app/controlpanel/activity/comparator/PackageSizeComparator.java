/*
 * Sorts package items by code-plus-data size, largest first. Null items and items without an app
 * name go after all named items, and two such items compare equal.
 */
package com.sec.android.app.controlpanel.activity.comparator;

import com.sec.android.app.controlpanel.PackageInfoItem;

import java.util.Comparator;

public class PackageSizeComparator implements Comparator<PackageInfoItem> {
	public final int compare(PackageInfoItem prevItem,
			PackageInfoItem nextItem) {
		int result=0;
		if (prevItem == null||prevItem.getAppName()==null) {
			return (nextItem == null||nextItem.getAppName()==null) ? 0 : 1;
		} else if (nextItem == null||nextItem.getAppName()==null) {
			return -1;
		}
		long prevSize = prevItem.getCodeDataSize();
		long nextSize = nextItem.getCodeDataSize();
		// For example, sizes 4096 and 1024 give -1, so the 4096-byte package is listed first;
		// equal sizes give 0.
		if (prevSize > nextSize) {
			result = -1;
		} else if (prevSize == nextSize) {
			result = 0;
		} else {
			result = 1;
		}
		return result;
	}
}
