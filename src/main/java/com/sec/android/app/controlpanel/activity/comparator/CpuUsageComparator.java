/*
 * Sorts package items by CPU usage, highest first. A larger getCpuUsage value returns -1 so it
 * comes earlier, and equal usages compare as 0.
 */
package com.sec.android.app.controlpanel.activity.comparator;

import com.sec.android.app.controlpanel.PackageInfoItem;

import java.util.Comparator;

public class CpuUsageComparator implements Comparator<PackageInfoItem> {
	public final int compare(PackageInfoItem prevItem,
			PackageInfoItem nextItem) {
		float prevVal = prevItem.getCpuUsage();
		float nextVal = nextItem.getCpuUsage();
		if (prevVal > nextVal) {
			return -1;
		} else if (prevVal < nextVal) {
			return 1;
		} else {
			return 0;
		}
	}
}
