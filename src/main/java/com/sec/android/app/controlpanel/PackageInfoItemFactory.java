/*
 * Keeps one PackageInfoItem per package name in a shared concurrent map. Each item is filled from
 * the package manager's ApplicationInfo the first time it is asked for, and later refreshes
 * rewrite the same object in place. While filling an item, the factory also reads several custom
 * permissions and registers the package in the SpecialPackageList singleton. App names and code
 * and data sizes can be saved to a serialized file named CachedFile in the app cache directory.
 * Loading that file only copies values onto items already in the map, so loadCache helps only
 * after those items exist.
 */
package com.sec.android.app.controlpanel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.secutil.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PackageInfoItemFactory {
	/**
	 * Created on the first getInstance call; the context passed on any later call is ignored.
	 */
	private static PackageInfoItemFactory instance;
	private Context mContext;
	/**
	 * Keyed by package name. Items are never removed here and are refreshed in place, so anyone
	 * holding an item sees later updates.
	 */
	private ConcurrentHashMap<String, PackageInfoItem> mPackageInfoMap = new ConcurrentHashMap<String, PackageInfoItem>();

	private PackageInfoItemFactory(Context applicationContext) {
		mContext = applicationContext;
	}

	/**
	 * Only the first caller's context is stored; the callers shown here pass the application
	 * context.
	 */
	public static PackageInfoItemFactory getInstance(Context applicationContext) {
		if (instance == null)
			instance = new PackageInfoItemFactory(applicationContext);
		return instance;
	}

	/**
	 * If the package is not in the map yet, getPackageInfoItem creates and fills the item first.
	 * This line then fills it a second time, so a new package is queried twice.
	 */
	public void updatePackageInfoItem(String packageName) {
		/* for updating same package data, reuse the same object. */
		updatePackageInfoItem(packageName, getPackageInfoItem(packageName));
	}

	/**
	 * Returns the mapped item, or creates, stores and fills a new one.
	 */
	public PackageInfoItem getPackageInfoItem(String packageName) {
		PackageInfoItem item = mPackageInfoMap.get(packageName);
		if (item == null) {
			item = new PackageInfoItem(packageName);
			// The item is stored before it is filled, so it stays in the map even when the lookup
			// below fails and leaves it unfilled.
			mPackageInfoMap.put(packageName, item);
			updatePackageInfoItem(packageName, item);
		}
		return item;
	}

	/**
	 * Rewrites every field taken from ApplicationInfo and resets the size flag, icon and name to
	 * their defaults.
	 */
	private void updatePackageInfoItem(String packageName, PackageInfoItem item) {
		try {
			// GET_UNINSTALLED_PACKAGES lets this lookup also find a package that was removed with
			// its data kept; isStoredDataOnly tells those apart.
			ApplicationInfo installedApp = mContext.getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			item.setCanClearData(canClearUserData(installedApp));
			item.setSystemApp(isSystemApp(installedApp));
			item.setSystemAppUpdate(isSystemAppUpdate(installedApp));
			// The install time is the last-modified time of the data directory; File.lastModified
			// gives 0 when the directory does not exist.
			item.setInstalledTime(new File(installedApp.dataDir).lastModified());
			item.setSizeComputed(false);
			item.setAppIcon(PackageInfoItem.DefaultAppIcon);
			item.setAppName(null);
			// Storage code: 2 when only the data is left, 0 when FLAG_EXTERNAL_STORAGE is set, and
			// 1 otherwise.
			if (isStoredDataOnly(installedApp))
				item.setStoredExternalStorage(2);
			else
				item.setStoredExternalStorage(isStoredExternalStorage(installedApp) ? 0 : 1);
			checkPermission(item, installedApp);
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package changes nothing on the item, so an existing item keeps its
			// earlier values.
			Log.secE("PackageInfoItemFactory", "getPackageInfoItem() NameNotFoundException", e);
		}
	}

	/**
	 * Sets the item's flags from custom permissions held by the package and adds the package to
	 * the matching SpecialPackageList entry. Entries are only ever added, so a package that later
	 * loses a permission stays listed.
	 */
	private void checkPermission(PackageInfoItem item, ApplicationInfo installedApp) {
		PackageManager pm = mContext.getPackageManager();
		/* below packages are never hidden from the running app list */

		if ("com.sec.android.app.memo".equals(item.getPackageName())
				|| "com.sec.android.app.ve".equals(item.getPackageName())) {

			// These two fixed packages are kept visible whatever permission they hold.
			item.setHideRunningAppList(false);

		} else {
			item.setHideRunningAppList((pm.checkPermission(
					"com.sec.android.app.controlpanel.permission.HIDE_RUNNING_APP_LIST",
					installedApp.packageName) == PackageManager.PERMISSION_GRANTED));
		}
		if (item.isHideRunningAppList()) {
			Log.secV("PackageInfoItemFactory", "HIDE_RUNNING_APP_LIST : " + installedApp.packageName);
			// Repeated refreshes are harmless because the add methods ignore names already
			// present.
			SpecialPackageList.getInstance().addHiddenPackage(item.getPackageName());
		}
		item.setMustBeShowRunningAppList((pm.checkPermission(
				"com.sec.android.app.controlpanel.permission.MUST_BE_SHOW_RUNNING_APP_LIST",
				installedApp.packageName) == PackageManager.PERMISSION_GRANTED));
		if (item.isMustBeShowRunningAppList()) {
			Log.secV("PackageInfoItemFactory", "MUST_BE_SHOW_RUNNING_APP_LIST : " + installedApp.packageName);
			SpecialPackageList.getInstance().addMustBeShownPackage(item.getPackageName());
		}
		item.setGetIntentActionAfterForceStop((pm.checkPermission(
				"com.sec.android.app.controlpanel.permission.GET_INTENT_ACTION_AFTER_FORCESTOP",
				installedApp.packageName) == PackageManager.PERMISSION_GRANTED));
		if (item.isGetIntentActionAfterForceStop()) {
			Log.secV("PackageInfoItemFactory", "GET_INTENT_ACTION_AFTER_FORCESTOP : " + installedApp.packageName);
			// The action is the package name plus ".RESTART_PACKAGE_ACTION", so com.example.app
			// gives com.example.app.RESTART_PACKAGE_ACTION. PackageIntentReceiver sends this
			// action when the package is restarted, unless an action was already registered for
			// it.
			SpecialPackageList.getInstance().addIntentActionAfterKilledPackage(
					item.getPackageName(),
					item.getPackageName() + ".RESTART_PACKAGE_ACTION");
		}
		if (pm.checkPermission(
				"com.sec.android.app.controlpanel.permission.EXCLUDE_MEMORY_CLEAN",
				installedApp.packageName) == PackageManager.PERMISSION_GRANTED) {
			Log.secV("PackageInfoItemFactory", "EXCLUDE_MEMORY_CLEAN : " + installedApp.packageName);
			SpecialPackageList.getInstance().addMemoryClearHiddenPackage(item.getPackageName());
		}
	}

	/**
	 * Any entry for a package not yet in the map is ignored. A missing or unreadable file leaves
	 * every item unchanged. Matched items get the cached name and sizes, and sizeComputed is left
	 * false.
	 */
	public void loadCache() {
		Log.secV("PackageInfoItemFactory", "loadCache() start!");
		PackageInfoItemCache packageCache = loadPackageCacheFile();

		if (packageCache != null) {
			for (Map.Entry<String, PackageInfoItem> entryItem : mPackageInfoMap.entrySet()) {
				PackageInfoItem item = entryItem.getValue();
				PackageInfoItemCache.CachedItem cachedItem = packageCache.get(item.getPackageName());
				if (cachedItem != null) {
					item.setAppName(cachedItem.getAppName());
					item.setCodeSize(cachedItem.getCodeSize());
					item.setDataSize(cachedItem.getDataSize());
					item.setSizeComputed(false);
				}
			}
		}
		Log.secV("PackageInfoItemFactory", "loadCache() end!");
	}

	/**
	 * Only items with a non-null app name are written, so items cleared by reloadAppName or never
	 * named are left out. Each call replaces the whole file.
	 */
	public void saveCache() {
		Log.secV("PackageInfoItemFactory", "saveCache() start!");
		PackageInfoItemCache cache = new PackageInfoItemCache();
		for (Map.Entry<String, PackageInfoItem> entryItem : mPackageInfoMap.entrySet()) {
			PackageInfoItem item = entryItem.getValue();
			if (item.getAppName() != null)
				cache.put(entryItem.getKey(), (String) item.getAppName(), item.getCodeSize(), item.getDataSize());
		}
		savePackageCacheFile(cache);
		Log.secV("PackageInfoItemFactory", "saveCache() end!");
	}

	/**
	 * Uses the same path as the load and save helpers; both outcomes are logged at error level.
	 */
	public void clearCache() {
		File cacheFile = new File(mContext.getCacheDir().getAbsolutePath() + File.separator + "CachedFile");
		if (cacheFile.exists())
			if (cacheFile.delete())
				Log.secE("PackageInfoItemFactory", "clearCache() deleted!");
			else
				Log.secE("PackageInfoItemFactory", "clearCache() not deleted!");
	}

	/**
	 * Returns null when the file is missing (silently) or when reading or casting fails (logged),
	 * and loadCache then does nothing.
	 */
	private PackageInfoItemCache loadPackageCacheFile() {
		File cacheFile = new File(mContext.getCacheDir().getAbsolutePath() + File.separator + "CachedFile");
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		PackageInfoItemCache packageCache = null;
		try {
			ois = new ObjectInputStream(fis = new FileInputStream(cacheFile));
			packageCache = (PackageInfoItemCache) ois.readObject();
		} catch (FileNotFoundException e) {
			/* no cache file yet */
		} catch (Exception e) {
			Log.secE("PackageInfoItemFactory", "Load Cache Exception", e);
		} finally {
			if (ois != null)
				try {
					ois.close();
				} catch (IOException e) {
				}
			else if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
				}
		}
		return packageCache;
	}

	/**
	 * Returns false if opening or writing fails. In either case the streams are closed afterwards,
	 * the wrapping ObjectOutputStream first. saveCache ignores the result.
	 */
	private boolean savePackageCacheFile(PackageInfoItemCache packageCache) {
		File cacheFile = new File(mContext.getCacheDir().getAbsolutePath() + File.separator + "CachedFile");
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		boolean success = true;
		try {
			fos = new FileOutputStream(cacheFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(packageCache);
			oos.flush();
		} catch (Exception e) {
			Log.secE("PackageInfoItemFactory", "Save Cache Exception", e);
			success = false;
		}

		if (oos != null)
			try {
				oos.close();
			} catch (IOException e) {
			}
		if (fos != null)
			try {
				fos.close();
			} catch (IOException e) {
			}
		return success;
	}

	/**
	 * Clears every name, so saveCache skips these items until a name is set again.
	 */
	public void reloadAppName() {
		for (Map.Entry<String, PackageInfoItem> entryItem : mPackageInfoMap.entrySet()) {
			PackageInfoItem item = entryItem.getValue();
			item.setAppName(null);
		}
	}

	private boolean canClearUserData(ApplicationInfo installedApp) {
		return ((installedApp.flags & ApplicationInfo.FLAG_ALLOW_CLEAR_USER_DATA) != 0);
	}

	private boolean isSystemApp(ApplicationInfo installedApp) {
		return ((installedApp.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	private boolean isSystemAppUpdate(ApplicationInfo installedApp) {
		return ((installedApp.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
	}

	/**
	 * True when the package is found only through GET_UNINSTALLED_PACKAGES. For a package removed
	 * with its data kept, the plain lookup with flags 0 fails and ainfo stays null.
	 */
	private boolean isStoredDataOnly(ApplicationInfo installedApp) {
		ApplicationInfo ainfo = null;
		try {
			ainfo = mContext.getPackageManager().getApplicationInfo(installedApp.packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.secV("PackageInfoItemFactory", "isStoredDataOnly()", e);
		} catch (NullPointerException e) {
			Log.secV("PackageInfoItemFactory", "isStoredDataOnly()", e);
		}

		// With a null installedApp, reading packageName throws NullPointerException, which is
		// caught above; ainfo stays null and the result is false.
		return ainfo == null && installedApp != null;
	}

	private boolean isStoredExternalStorage(ApplicationInfo installedApp) {
		return ((installedApp.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0);
	}
}
