/*
 * Sorts package items for a recent-first list, with null or nameless items last. When both items
 * carry a recent task order, the lower order comes first. Otherwise the larger process start time
 * comes first.
 */
package com.sec.android.app.controlpanel.activity.comparator;

import com.sec.android.app.controlpanel.PackageInfoItem;

import java.util.Comparator;

public class ProcessStartTimeComparator implements Comparator<PackageInfoItem> {
	
	public final int compare(PackageInfoItem prevItem,PackageInfoItem nextItem) {
		
		int result=0;

		long prevVal, nextVal;

		if (prevItem == null||prevItem.getAppName()==null) {
			return (nextItem == null||nextItem.getAppName()==null) ? 0 : 1;
		} else if (nextItem == null||nextItem.getAppName()==null) {
			return -1;
		}

		// -1 means the item has no recent task order
		if (prevItem.getRecentTaskOrder() != -1
		&& nextItem.getRecentTaskOrder() != -1) {
			
			prevVal = prevItem.getRecentTaskOrder(); 
			nextVal = nextItem.getRecentTaskOrder();
			
			// The lower recent task order sorts earlier; for example, orders 0 and 3 give -1 for
			// the item with 0.
			if (prevVal > nextVal) {
				result = 1;
			} else  {
				result = -1;
			}
		} else {
			// Used as soon as either item lacks a task order; for example, start times 500 and 200
			// give -1.
			prevVal = prevItem.getProcessStartTime();
			nextVal = nextItem.getProcessStartTime();

		if (prevVal > nextVal) {
			result = -1;
		} else if (prevVal == nextVal) {
			result = 0;
		} else {
			result = 1;
		}
		
		}
		return result;
	}
}
