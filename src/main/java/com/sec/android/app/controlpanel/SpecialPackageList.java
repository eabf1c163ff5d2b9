/*
 * Process-wide registry of package names that need special handling. It tracks packages always
 * shown, packages hidden from the running-app list, packages excluded from memory clean, packages
 * excluded for running services, and a broadcast action to send after a package is killed. The
 * eagerly created singleton seeds these from fixed arrays in its constructor.
 * PackageInfoItemFactory adds more names at run time based on permissions. Nothing is ever
 * removed, so all callers share sets that only grow.
 */
package com.sec.android.app.controlpanel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SpecialPackageList {
	/**
	 * Seed names for isMustBeShownPkg.
	 */
	private static final String[] mMustBeShownPackageStringArray = { "com.samsung.music",
			"com.google.android.youtube",
			"com.sec.android.app.music", "com.android.music", "com.google.android.music",
			"com.ensight.android.radioalarm",
			"com.sec.android.app.voicerecorder", "com.sec.android.app.fm", "com.samsung.app.fmradio",
			"com.iloen.melon",
			"com.mnet.polgtapp",
			"com.mnet.app",
			"com.mnet.lgtapp",
			"com.neowiz.android.bugs",
			"com.skt.nate.A00000000D"
	};
	/**
	 * Seed names for isHiddenPkg, including the core entries "android" and "system".
	 */
	private static final String[] mHiddenPackageStringArray = { "com.sec.android.app.launcher",
			"com.sec.android.app.seniorlauncher", "com.sec.android.app.controlpanel", "com.sec.android.app.dialertop",
			"com.sec.android.app.dialer", "com.android.contacts", "com.android.phone",
			"com.android.providers.telephony", "android", "system", "com.android.stk", "com.android.settings",
			"com.android.bluetoothtest", "com.samsung.sec.android.application.csc", "com.sec.android.app.callsetting",
			"com.samsung.crashnotifier", "com.sec.android.app.factorytest", "com.android.settings.mt",
			"com.samsung.mobileTracker.ui", "com.osp.app.signin", "com.wipereceiver",
			"com.sec.android.app.personalization", "com.android.Preconfig", "com.sec.android.app.servicemodeapp",
			"com.sec.android.app.wlantest", "com.sec.android.app.dialertab", "com.wssyncmldm",
			"com.android.samsungtest.DataCreate", "com.android.setupwizard", "com.google.android.googleapps",
			"com.android.wallpaper", "com.android.wallpaper.livepicker", "com.google.android.apps.maps",
			"com.android.magicsmoke", "com.sec.android.voip", "com.android.samsungtest.FactoryTest",
			"com.sec.android.widgetapp.dualclock", "com.spritemobile.backup.samsung",
			"com.sec.android.app.samsungapps.una", "com.palmia.qspider", "com.android.providers.downloads.ui",
			"com.sec.android.widgetapp.buddiesnow", "com.kt.iwlan", "com.sec.android.provider.logsprovider",
			"com.sec.android.widgetapp.diotek.smemo", "com.sec.android.widgetapp.SPlannerAppWidget",
			"com.sec.android.app.snotebook", "com.android.mms", "com.android.systemui", "com.sec.android.app.shealth",
			"com.sec.imsphone" };
	/* packages excluded from memory clean */
	private static final String[] mMemoryClearHiddenPackageStringArray = new String[] {
	};

	/**
	 * Seeds the separate set checked by isMemoryClearHiddenPkgAndProcess, which is independent of
	 * the memory-clean set.
	 */
	private static final String[] mMemoryClearHiddenPackageAndProcessArray = new String[] { "com.samsung.music",
			"com.sec.android.app.music" };
	/**
	 * Each pair holds the package name at index 0 and, at index 1, the action broadcast after that
	 * package is restarted.
	 */
	private static final String[][] mIntentActionAfterKilledPackageStringArray = new String[][] {
			{ "com.android.email", "com.android.email.RESTART_SYNCMANAGER" },
			{ "com.sec.android.socialhub", "com.sec.android.socialhub.RESTART_PACKAGE_ACTION" }, };
	/**
	 * Created at class load, so the seed lists are in place before the first getInstance call
	 * returns.
	 */
	private static SpecialPackageList instance = new SpecialPackageList();
	private Set<String> mMustBeShownPackage = new HashSet<String>();
	private Set<String> mHiddenPackage = new HashSet<String>();
	/**
	 * Starts empty because its seed array is empty; in the code here only the permission path adds
	 * to it.
	 */
	private Set<String> mMemoryClearHiddenPackage = new HashSet<String>();
	private HashMap<String, String> mIntentActionAfterKilledPackage = new HashMap<String, String>();
	/**
	 * Seeded from mMemoryClearHiddenPackageAndProcessArray.
	 */
	private Set<String> mMemoryClearHiddenPackageForRunningService = new HashSet<String>();

	private SpecialPackageList() {
		updateExcludePackageList();
	}

	public static SpecialPackageList getInstance() {
		return instance;
	}

	/**
	 * The sets are independent, so one package may appear in several of them.
	 */
	private void updateExcludePackageList() {
		for (String packageName : mMustBeShownPackageStringArray) {
			addMustBeShownPackage(packageName);
		}
		for (String packageName : mHiddenPackageStringArray) {
			addHiddenPackage(packageName);
		}
		for (String packageName : mMemoryClearHiddenPackageStringArray) {
			addMemoryClearHiddenPackage(packageName);
		}
		for (String[] packageAction : mIntentActionAfterKilledPackageStringArray) {
			addIntentActionAfterKilledPackage(packageAction[0], packageAction[1]);
		}
		for (String packageName : mMemoryClearHiddenPackageAndProcessArray) {
			addMemoryClearHiddenPackageAndProcessPackage(packageName);
		}
	}

	/**
	 * A duplicate name leaves the set unchanged; the same holds for the other add methods.
	 */
	public void addMustBeShownPackage(String packageName) {
		if (!mMustBeShownPackage.contains(packageName)) {
			mMustBeShownPackage.add(packageName);
		}
	}

	public void addHiddenPackage(String packageName) {
		if (!mHiddenPackage.contains(packageName)) {
			mHiddenPackage.add(packageName);
		}
	}

	public void addMemoryClearHiddenPackage(String packageName) {
		if (!mMemoryClearHiddenPackage.contains(packageName)) {
			mMemoryClearHiddenPackage.add(packageName);
		}
	}

	/**
	 * The first action registered for a package wins. For example, the factory's permission path
	 * would map com.android.email to com.android.email.RESTART_PACKAGE_ACTION, but the seeded
	 * RESTART_SYNCMANAGER action stays.
	 */
	public void addIntentActionAfterKilledPackage(String packageName, String action) {
		if (!mIntentActionAfterKilledPackage.containsKey(packageName)) {
			mIntentActionAfterKilledPackage.put(packageName, action);
		}
	}

	public void addMemoryClearHiddenPackageAndProcessPackage(String packageName) {
		if (!mMemoryClearHiddenPackageForRunningService.contains(packageName)) {
			mMemoryClearHiddenPackageForRunningService.add(packageName);
		}
	}

	public boolean isMustBeShownPkg(String packageName) {
		return mMustBeShownPackage.contains(packageName);
	}

	public boolean isHiddenPkg(String packageName) {
		return mHiddenPackage.contains(packageName);
	}

	public boolean isMemoryClearHiddenPkg(String packageName) {
		return mMemoryClearHiddenPackage.contains(packageName);
	}

	/**
	 * Returns null for unregistered packages; PackageIntentReceiver sends a broadcast only when
	 * the result is non-null.
	 */
	public String getIntentActionAfterKilledPkg(String packageName) {
		return mIntentActionAfterKilledPackage.get(packageName);
	}

	public boolean isIntentActionAfterKilledPkg(String packageName) {
		return mIntentActionAfterKilledPackage.containsKey(packageName);
	}

	public boolean isMemoryClearHiddenPkgAndProcess(final String packageName) {
		return mMemoryClearHiddenPackageForRunningService.contains(packageName);
	}
}
