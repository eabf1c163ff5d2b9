/*
 * Sorts package items by category first, with lower category numbers earlier. Within one category,
 * larger memory usage comes first.
 */
package com.sec.android.app.controlpanel.activity.comparator;

import com.sec.android.app.controlpanel.PackageInfoItem;

import java.util.Comparator;

public class MemoryUsageComparator implements Comparator<PackageInfoItem> {
	public final int compare(PackageInfoItem prevItem,
			PackageInfoItem nextItem) {
		float prevVal = prevItem.getMemUsage();
		float nextVal = nextItem.getMemUsage();
		int prevCategory = prevItem.getCategory();
		int nextCategory = nextItem.getCategory();
		
		if(prevCategory>nextCategory){
			return 1;
		}else if(prevCategory<nextCategory){
			return -1;
		}
		
		// This step is reached only for equal categories; for example, usages 30.0 and 12.5 return
		// -1, so 30.0 comes first.
		if (prevVal > nextVal) {
			return -1;
		} else if (prevVal < nextVal) {
			return 1;
		} else {
			return 0;
		}
	}
}
