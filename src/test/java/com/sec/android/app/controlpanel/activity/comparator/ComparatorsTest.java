/*
 * Checks how each comparator used by the app lists orders PackageInfoItem objects. Named items are
 * built with fields set per case, sorted, and read back as their short names. The tests also cover
 * items with no app name: they sort after named items and compare as equal to each other.
 */
package com.sec.android.app.controlpanel.activity.comparator;

import static org.junit.Assert.assertEquals;

import com.sec.android.app.controlpanel.PackageInfoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComparatorsTest {
	/**
	 * One day in milliseconds, for times relative to now.
	 */
	private static final long DAY = 86400000L;

	/**
	 * The package name is "pkg." plus the short name, and the same short name becomes the app
	 * name.
	 */
	private static PackageInfoItem item(String name) {
		PackageInfoItem item = new PackageInfoItem("pkg." + name);
		item.setAppName(name);
		return item;
	}

	/**
	 * Sorts a copy with the comparator and returns the short names after the four-character "pkg."
	 * prefix, space-separated, for example "b c a".
	 */
	private static String order(Comparator<PackageInfoItem> comparator, PackageInfoItem... items) {
		List<PackageInfoItem> list = new ArrayList<PackageInfoItem>(Arrays.asList(items));
		Collections.sort(list, comparator);
		StringBuilder names = new StringBuilder();
		for (PackageInfoItem item : list)
			names.append(item.getPackageName().substring(4)).append(' ');
		return names.toString().trim();
	}

	@Test
	public void runningListOrders() {
		PackageInfoItem a = item("a"), b = item("b"), c = item("c");
		a.setCpuUsage(1);
		b.setCpuUsage(5);
		c.setCpuUsage(3);
		// CPU use sorts highest first: 5, 3, 1.
		assertEquals("b c a", order(new CpuUsageComparator(), a, b, c));

		// tasks before services, then the most memory first
		a.setMemUsage(100);
		b.setMemUsage(300);
		b.setService(true);
		c.setMemUsage(200);
		// b has the most memory but is a service, so it goes last. Of the tasks, c (200) comes
		// before a (100).
		assertEquals("c a b", order(new MemoryUsageComparator(), a, b, c));

		// by recent task order where both have one, else the latest started first
		a.setProcessStartTime(10);
		b.setProcessStartTime(30);
		c.setProcessStartTime(20);
		// With no recent-task order, the latest start goes first: 30, 20, 10.
		assertEquals("b c a", order(new ProcessStartTimeComparator(), a, b, c));
		a.setRecentTaskOrder(0);
		c.setRecentTaskOrder(1);
		// When both have a recent-task order, the lower order comes first, even though c started
		// later.
		assertEquals("a c", order(new ProcessStartTimeComparator(), c, a));

		PackageInfoItem nameless = new PackageInfoItem("pkg.x");
		// An item with no app name sorts after every named one.
		assertEquals("a b c x", order(new AlphaComparator(), item("c"), nameless, item("a"), item("b")));
	}

	@Test
	public void installedListOrders() {
		PackageInfoItem a = item("a"), b = item("b"), c = item("c"), nameless = new PackageInfoItem("pkg.x");
		a.setCodeSize(10);
		b.setCodeSize(5);
		b.setDataSize(20);
		c.setDataSize(15);
		nameless.setCodeSize(100);
		// Size is code plus data, largest first: b is 25, c is 15 and a is 10. The nameless item
		// still goes last despite its 100.
		assertEquals("b c a x", order(new PackageSizeComparator(), a, nameless, b, c));
		a.setInstalledTime(100);
		b.setInstalledTime(300);
		c.setInstalledTime(200);
		// Install time sorts latest first: 300, 200, 100.
		assertEquals("b c a", order(new InstalledTimeComparator(), a, b, c));

		// two nameless items are equal, in either order
		PackageInfoItem nameless2 = new PackageInfoItem("pkg.y");
		for (Comparator<PackageInfoItem> comparator : Arrays.<Comparator<PackageInfoItem>>asList(new AlphaComparator(),
				new PackageSizeComparator(), new InstalledTimeComparator(), new ProcessStartTimeComparator()))
			assertEquals(0, comparator.compare(nameless, nameless2));
	}

	@Test
	public void unusedListShowsTheLeastRecentlyUsedFirstByLastUseElseInstallTime() {
		long now = System.currentTimeMillis();
		PackageInfoItem used10 = item("a"), noRecord20 = item("b"), used30 = item("c");
		used10.setInstalledTime(now - 400 * DAY);
		used10.setLastAccessedOverPeriodTime(now - 10 * DAY);
		noRecord20.setInstalledTime(now - 20 * DAY);
		used30.setInstalledTime(now - 5 * DAY);
		used30.setLastAccessedOverPeriodTime(now - 30 * DAY);
		// Each item is judged by its last access when it has one, else by install time: c at 30
		// days, then b at 20 days, then a at 10 days, oldest first. This ignores a's 400-day-old
		// install.
		assertEquals("c b a", order(new LastUsedTimeOverPeriodComparator(RuntimeEnvironment.getApplication()),
				used10, noRecord20, used30));
	}
}
