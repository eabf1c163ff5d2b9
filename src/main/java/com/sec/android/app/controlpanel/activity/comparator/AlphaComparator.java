package com.sec.android.app.controlpanel.activity.comparator;

import com.sec.android.app.controlpanel.PackageInfoItem;

import java.text.Collator;
import java.util.Comparator;

/**
 * Sorts by app name using the default locale's collation. Entries that are null or have no app
 * name sort after named ones.
 */
public class AlphaComparator implements Comparator<PackageInfoItem> {
	private final Collator mCollator;

	public AlphaComparator() {
		mCollator = Collator.getInstance();
	}

	/**
	 * Returns 1 when only the first item has no name, so it moves toward the end; two nameless
	 * items are equal.
	 */
	public final int compare(PackageInfoItem prevItem,
			PackageInfoItem nextItem) {
		if (prevItem == null||prevItem.getAppName()==null) {
			return (nextItem == null||nextItem.getAppName()==null) ? 0 : 1;
		} else if (nextItem == null||nextItem.getAppName()==null) {
			return -1;
		}
		String prevStr = prevItem.getAppName().toString();
		String nextStr = nextItem.getAppName().toString();

		return mCollator.compare(prevStr, nextStr);
	}
}
