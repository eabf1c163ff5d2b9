package com.sec.android.app.controlpanel.activity.comparator;

import android.content.Context;

import com.sec.android.app.controlpanel.PackageInfoItem;

import java.util.Calendar;
import java.util.Comparator;

/**
 * Sorts the least recently used first, by the time each unused-app row shows: the last-used time,
 * or the install time where there is no usage record (a last-used year more than five years back).
 */
public class LastUsedTimeOverPeriodComparator implements Comparator<PackageInfoItem> {

	public LastUsedTimeOverPeriodComparator(Context context) {
	}

	public final int compare(PackageInfoItem prevItem, PackageInfoItem nextItem) {
		long prevVal = getShownTime(prevItem);
		long nextVal = getShownTime(nextItem);
		if (prevVal < nextVal) {
			return -1;
		} else if (prevVal > nextVal) {
			return 1;
		} else {
			return 0;
		}
	}

	private long getShownTime(PackageInfoItem item) {
		long t = item.getLastAccessedOverPeriodTime();
		if (t < 0)
			t = 0;
		Calendar lastUsed = Calendar.getInstance();
		lastUsed.setTimeInMillis(t);
		if ((Calendar.getInstance().get(Calendar.YEAR) - 5) > lastUsed.get(Calendar.YEAR))
			return item.getInstalledTime();
		return t;
	}
}
