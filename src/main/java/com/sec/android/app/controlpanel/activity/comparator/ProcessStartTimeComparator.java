package com.sec.android.app.controlpanel.activity.comparator;

import com.sec.android.app.controlpanel.PackageInfoItem;

import java.util.Comparator;

/**
 * Items that are null or have no app name go last.
 */
public class ProcessStartTimeComparator implements Comparator<PackageInfoItem> {
	
	public final int compare(PackageInfoItem prevItem,PackageInfoItem itemItem) {
		
		int result=0;

		long prevVal, itemVal;

		if (prevItem == null||prevItem.getAppName()==null) {
			return (itemItem == null||itemItem.getAppName()==null) ? 0 : 1;
		} else if (itemItem == null||itemItem.getAppName()==null) {
			return -1;
		}

		// -1 means the item has no recent task order
		if (prevItem.getRecentTaskOrder() != -1
		&& itemItem.getRecentTaskOrder() != -1) {
			
			prevVal = prevItem.getRecentTaskOrder(); 
			itemVal = itemItem.getRecentTaskOrder();
			
			if (prevVal > itemVal) {
				result = 1;
			} else  {
				result = -1;
			}
		} else {
			prevVal = prevItem.getProcessStartTime();
			itemVal = itemItem.getProcessStartTime();

		if (prevVal > itemVal) {
			result = -1;
		} else if (prevVal == itemVal) {
			result = 0;
		} else {
			result = 1;
		}
		
		}
		return result;
	}
}
