/*
 * Keeps one cached item per installed package, keyed by package name, and answers queries about
 * installed apps, running apps, sizes, labels and icons, and which packages to stop. The
 * constructor reads every installed package. For each one it checks four custom permissions, which
 * add entries to the hidden, must-show, restart-action and memory-clean-exclusion sets, and then
 * it merges in the static lists. Running lists are built by mapping ActivityManager process, task,
 * service and recent-task records onto the shared cached items and changing their flags, so every
 * returned list holds the same objects. Labels, icons and sizes load lazily per item. Names and
 * sizes can be saved to, and restored from, a serialized file in the app cache directory. killAll
 * gives each running package a level from 1 to 5 and force-stops those at or below a requested
 * level.
 */
package com.sec.android.app.controlpanel;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Observers added through registerObserver are called back with this instance each time refresh
 * runs.
 */
public class PackageInfo implements Observable {
    /**
     * Packages merged into mMustBeShownPkg. In getRunningAppPackageList they let a package whose
     * only running record is a started service into the list.
     */
    private final static String[] mMustBeShownPkgString = {
        "com.google.android.youtube",
        "com.sec.android.app.music",
        "com.android.music",
        "com.sec.android.app.voicerecorder",
        "com.sec.android.app.fm"
    };

    /**
     * Packages merged into mHiddenPkg, which keeps them out of the running list. killAll also
     * checks this array directly and gives any package in it level 5.
     */
    private final static String[] mHiddenPkgString = {
        "com.sec.android.app.twlauncher",
        "com.sec.android.app.controlpanel",
        "com.sec.android.app.dialertop",
        "com.sec.android.app.dialer",
        "com.android.contacts",
        "com.android.phone",
        "com.android.providers.telephony",
        "android",
        "system",
        "com.android.stk",
        "com.android.settings",
        "com.android.bluetoothtest",
        "com.samsung.sec.android.application.csc",
        "com.sec.android.app.callsetting",
        "com.samsung.crashnotifier",
        "com.sec.android.app.factorytest",
        "com.android.settings.mt",
        "com.samsung.mobileTracker.ui",
        "com.osp.app.signin",
        "com.wipereceiver",
        "com.sec.android.app.personalization",
        "com.android.Preconfig",
        "com.sec.android.app.servicemodeapp",
        "com.sec.android.app.wlantest",
        "com.sec.android.app.dialertab",
        "com.wssyncmldm",
        "com.android.samsungtest.DataCreate",
        "com.android.setupwizard",
        "com.google.android.googleapps",
        "com.android.wallpaper",
        "com.android.wallpaper.livepicker",
        "com.google.android.apps.maps",
        "com.android.magicsmoke",
        "com.sec.android.voip",
        "com.android.samsungtest.FactoryTest",
        "com.sec.android.widgetapp.dualclock",
        "com.spritemobile.backup.samsung",
        "com.sec.android.app.samsungapps.una",
        "com.palmia.qspider",
        "com.android.providers.downloads.ui"
    };

    /**
     * Each row is {package name, intent action}. The pair is added to mIntentActionAfterKilledPkg
     * unless a permission-derived action already exists for that package.
     */
    private final static String[][] mIntentActionAfterKilledPkgString = {
        {"com.android.email", "com.android.email.RESTART_SYNCMANAGER"},
    };

    /**
     * Set by the first getInstance call. The Context passed to that call is kept, and contexts
     * passed on later calls are ignored.
     */
    private static PackageInfo instance = null;
    /**
     * The items in this map are shared. Every list this class returns holds these same objects, so
     * flag changes made while building one list show in the others.
     */
    private HashMap<String, PackageInfoItem> mPackageInfoCacheMap = new HashMap<String, PackageInfoItem>();

    /**
     * Filled from mMustBeShownPkgString and from packages granted the must-be-shown permission.
     * Entries are only ever added, never removed.
     */
    Set<String> mMustBeShownPkg = new HashSet<String>();
    /**
     * Filled from mHiddenPkgString, from home-screen launcher packages and from packages granted
     * the hide permission. Entries are only ever added.
     */
    Set<String> mHiddenPkg = new HashSet<String>();
    /**
     * Filled only from packages granted the exclude-memory-clean permission. killAll matches
     * entries against both process names and package names.
     */
    Set<String> mMemoryClearHiddenPkg =new HashSet<String>();
    HashMap<String, String> mDiffProcessNamePkg = new HashMap<String, String>();
    /**
     * Maps a package name to the action string that getIntentActionAfterKilledPkg returns for it.
     * Any package with an entry gets at least level 3 in killAll.
     */
    HashMap<String, String> mIntentActionAfterKilledPkg  = new HashMap<String, String>();

    private Context mContext;
    private PackageManager mPm;
    private ActivityManager mAm;
    /**
     * Replaced with a new instance on every size query. loadSize reads the results from whatever
     * instance this field holds after computeSizeOfPackage returns.
     */
    private SizeObserver mSizeObserver = new SizeObserver();
    private HashSet<Observer> mObserver = new HashSet<Observer>();

    /**
     * The package list is read during construction, so getInstance does package-manager work on
     * its first call.
     */
    private PackageInfo(Context context) {
        mContext = context;
        mPm = mContext.getPackageManager();
        mAm = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        initInstalledPkgList();
    }

    /**
     * A package change after construction is not picked up here; updateInstalledPackageList must
     * be called for that package.
     */
    public static PackageInfo getInstance(Context context) {
        if (instance == null) {
            instance = new PackageInfo(context);
        }
        return instance;
    }

    /**
     * Merges the static lists into the sets. The sets only grow here, so entries added from
     * permissions in updatePackageInfo are kept. Because that method runs first, a
     * permission-derived restart action wins over a static one for the same package.
     */
    private void updateExcludePackageList() {
        
        for (String pkg: mMustBeShownPkgString) {
            if (!mMustBeShownPkg.contains(pkg)) {
                mMustBeShownPkg.add(pkg);
            }
        }

        for (String pkg: mHiddenPkgString) {
            if (!mHiddenPkg.contains(pkg)) {
                mHiddenPkg.add(pkg);
            }
        }

        // Because of containsKey, a restart action that updatePackageInfo already derived from a
        // permission is not overwritten.
        for (String[] pkg: mIntentActionAfterKilledPkgString) {
            if (!mIntentActionAfterKilledPkg.containsKey(pkg[0])) {
                mIntentActionAfterKilledPkg.put(pkg[0], pkg[1]);
            }
        }

        // Launcher packages come from a HOME-category query, so whichever apps currently answer
        // that intent are hidden from the running list.
        List<PackageInfoItem> launcherPkg = getLaunchers();
        for (PackageInfoItem item: launcherPkg) {
            // getLaunchers can return null for a launcher package that is missing from the cache
            // map, hence the null check.
            if (item != null && !mHiddenPkg.contains(item.getPackageName())) {
                mHiddenPkg.add(item.getPackageName());
            }
        }
    }

    /**
     * GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data. Those
     * get storage code 2 from updatePackageInfo. The exclusion merge runs last, so
     * permission-derived entries are already in the sets.
     */
    private void initInstalledPkgList() {
        List<ApplicationInfo> installedAppInfo = mPm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (ApplicationInfo appInfo: installedAppInfo) {
            if (mPackageInfoCacheMap.get(appInfo.packageName) == null) {
                mPackageInfoCacheMap.put(appInfo.packageName, new PackageInfoItem(appInfo.packageName));
                updatePackageInfo(mPackageInfoCacheMap.get(appInfo.packageName), appInfo);
            }
        }
        updateExcludePackageList();
    }

    /**
     * When the package still resolves, its item is reused or created and fully refreshed. When the
     * lookup throws NameNotFoundException, the item is dropped from the cache. Either way the
     * exclusion lists are merged again.
     */
    public void updateInstalledPackageList(String packageName) {
        try {
            ApplicationInfo appInfo = mPm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            if (mPackageInfoCacheMap.get(appInfo.packageName) == null) {
                mPackageInfoCacheMap.put(appInfo.packageName, new PackageInfoItem(appInfo.packageName));
            }
            updatePackageInfo(mPackageInfoCacheMap.get(appInfo.packageName), appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            mPackageInfoCacheMap.remove(packageName);
        }

        updateExcludePackageList();
    }

    /**
     * Clearing each name makes the next loadLabel call fetch the label from the package manager
     * again.
     */
    public void reloadAppName() {
        for (Map.Entry<String, PackageInfoItem> entryItem: mPackageInfoCacheMap.entrySet()) {
            entryItem.getValue().setAppName(null);
        }
    }

    /**
     * Only packages already in the cache map take values from the file, and entries for other
     * packages are ignored. setSizeComputed(false) keeps the restored sizes on display but makes
     * the next loadSize query fresh ones.
     */
    public void loadCache() {
        Log.v("PackageInfo", "loadCache() start!");
        PackageInfoItemCache cache = loadPackageCacheFile();
        if (cache != null) {
            for (Map.Entry<String, PackageInfoItem> entryItem: mPackageInfoCacheMap.entrySet()) {
                PackageInfoItem item = entryItem.getValue();
                PackageInfoItemCache.CachedItem cachedItem = cache.get(item.getPackageName());
                if (cachedItem != null) {
                    item.setAppName(cachedItem.getAppName());
                    item.setCodeSize(cachedItem.getCodeSize());
                    item.setDataSize(cachedItem.getDataSize());
                    item.setCodeSizeFormatted(getSizeStr(cachedItem.getCodeSize()));
                    item.setDataSizeFormatted(getSizeStr(cachedItem.getDataSize()));
                    item.setSizeComputed(false);
                }
            }
        }
        Log.v("PackageInfo", "loadCache() end!");
    }

    /**
     * Items with no name yet are left out, so a package whose label was never loaded is absent
     * from the file. Code and data sizes are stored even when they were never computed.
     */
    public void saveCache() {
        Log.v("PackageInfo", "saveCache() start!");
        PackageInfoItemCache cache = new PackageInfoItemCache();
        for (Map.Entry<String, PackageInfoItem> entryItem: mPackageInfoCacheMap.entrySet()) {
            PackageInfoItem item = entryItem.getValue();
            if (item.getAppName() != null) {
                cache.put(entryItem.getKey(), (String) item.getAppName(), item.getCodeSize(), item.getDataSize());
            }
        }
        savePackageCacheFile(cache);
        Log.v("PackageInfo", "saveCache() end!");
    }
    
    /**
     * Deletes the same cache-dir file that loadPackageCacheFile and savePackageCacheFile use. If
     * the file does not exist, nothing happens.
     */
    public void clearCache() {
        File appNameCache = new File(mContext.getCacheDir().getAbsolutePath() + File.separator + "CachedFile");

        if (appNameCache.exists()) {
            appNameCache.delete();
            Log.e("PackageInfo", "clearCache() OK");
        }
    }
    
    /**
     * Returns null when the file is missing or when reading or casting fails. On failure the
     * caller leaves every item unchanged.
     */
    private PackageInfoItemCache loadPackageCacheFile() {
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        PackageInfoItemCache cache = null;

        File appNameCache = new File(mContext.getCacheDir().getAbsolutePath() + File.separator + "CachedFile");

        try {
            // fis is assigned inside the constructor call. If the object stream cannot read its
            // header, the file stream is still known and can be closed in finally.
            ois = new ObjectInputStream(fis = new FileInputStream(appNameCache));
            cache = (PackageInfoItemCache) ois.readObject();
        } catch (FileNotFoundException e) {
            // no cache file yet
            cache = null;
        } catch (Exception e) {
            Log.e("PackageInfo", "Load Cache Exception", e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ioException) {
                }
            } else if (fis != null) {
                // an empty or corrupt file: the object stream was never made to close it
                try {
                    fis.close();
                } catch (IOException ioException) {
                }
            }
        }

        return cache;
    }

    /**
     * Overwrites the whole file with one serialized object. Returns false if writing, flushing or
     * closing throws.
     */
    private boolean savePackageCacheFile(PackageInfoItemCache packageCache) {
        ObjectOutputStream oos = null;

        File appNameCache = new File(mContext.getCacheDir().getAbsolutePath() + File.separator + "CachedFile");
        try {
            oos = new ObjectOutputStream(new FileOutputStream(appNameCache));
            oos.writeObject(packageCache);
        } catch (Exception e) {
            Log.e("PackageInfo", "Save Cache Exception", e);
            return false;
        } finally {
            if (oos != null) {
                try {
                    oos.flush();
                    oos.close();
                } catch (IOException ioException) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Calls each observer once with this instance. mObserver is a HashSet, so the order is not
     * defined and an observer registered twice is called only once.
     */
    public void refresh() {
        for (Observer o: mObserver) {
            o.update(this);
        }
    }

    /**
     * -1 marks a size that could not be read and maps to the invalid_size_value string. Any other
     * value goes through Formatter.formatFileSize, so 0 shows as a zero-byte size rather than as
     * invalid.
     */
    private String getSizeStr(long size) {
        String appSize;
        if (size == -1L) {
            appSize = mContext.getString(R.string.invalid_size_value);
        } else {
            appSize = Formatter.formatFileSize(mContext, size);                    
        }
        return appSize;
    }
    
    /**
     * Each size query gets a new observer, so a late callback of a timed-out query reaches only its
     * own observer. succeeded and stats are read by loadSize after the latch is released.
     */
    private class SizeObserver extends IPackageStatsObserver.Stub {
        private CountDownLatch mCount;
        boolean succeeded;
        PackageStats stats;

        /**
         * mCount is set before the request goes out, so the callback counts down the latch that
         * belongs to this query.
         */
        public void invokeGetSize(String packageName, CountDownLatch count) {
            mCount = count;
            mPm.getPackageSizeInfo(packageName, this);
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean pSucceeded) {
            succeeded = pSucceeded;
            stats = pStats;
            mCount.countDown();
        }
    }

    /**
     * Returns true only if the stats callback arrived within 8000 ms. It returns false on timeout,
     * on interruption or for a null item. The lock on the item keeps two size queries for the same
     * item from running at once.
     */
    private boolean computeSizeOfPackage(PackageInfoItem packageInfoItem) {
        boolean retVal = false;

        if (packageInfoItem == null) {
            return false;
        }

        synchronized(packageInfoItem) {
            CountDownLatch count = new CountDownLatch(1);
            String packageName= packageInfoItem.getPackageName();
            // A fresh observer per call means a callback that arrives late for an earlier
            // timed-out query writes to that query's own object, not to the one loadSize is about
            // to read.
            mSizeObserver = new SizeObserver();
            mSizeObserver.invokeGetSize(packageName, count);
            try {
                retVal = count.await(8000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                retVal = false;
            }
        }
        return retVal;
    }

    private boolean mustBeShown(String packageName) {
         return mMustBeShownPkg.contains(packageName);
    }

    private boolean isHiddenPkg(String packageName) {
        return mHiddenPkg.contains(packageName);
    }

    /**
     * Returns null for a package with no entry.
     */
    public String getIntentActionAfterKilledPkg(String packageName) {
        return mIntentActionAfterKilledPkg.get(packageName);
    }

    /**
     * Resets the name and icon to their unloaded state and clears the size flag, so loadLabel,
     * loadIcon and loadSize all fetch fresh values afterwards. The installed time is the data
     * directory's last-modified time, which File reports as 0 when the directory does not exist.
     */
    private void updatePackageInfo(PackageInfoItem item, ApplicationInfo appInfo) {
        item.setCanClearData(canClearUserData(appInfo));
        item.setSystemApp(isSystemApp(appInfo));
        item.setSystemAppUpdate(isSystemAppUpdate(appInfo));
        item.setInstalledTime(new File(appInfo.dataDir).lastModified());
        item.setSizeComputed(false);
        item.setAppIcon(PackageInfoItem.DefaultAppIcon);
        item.setAppName(null);

        // Storage codes: 2 when the package is not found with flags 0, meaning only its data
        // remains; 0 for external storage; 1 otherwise.
        if (isStoredDataOnly(appInfo)) {
            item.setStoredExternalStorage(2);
        } else if (isStoredExternalStorage(appInfo)) {
            item.setStoredExternalStorage(0);
        } else {
            item.setStoredExternalStorage(1);
        }
        item.setHideRunningAppList(mPm.checkPermission("com.sec.android.app.controlpanel.permission.HIDE_RUNNING_APP_LIST", appInfo.packageName) == PackageManager.PERMISSION_GRANTED);
        if (item.isHideRunningAppList()) {
            mHiddenPkg.add(item.getPackageName());
        }

        item.setMustBeShowRunningAppList(mPm.checkPermission("com.sec.android.app.controlpanel.permission.MUST_BE_SHOW_RUNNING_APP_LIST", appInfo.packageName) == PackageManager.PERMISSION_GRANTED);
        if (item.isMustBeShowRunningAppList()) {
            mMustBeShownPkg.add(item.getPackageName());
        }

        item.setGetIntentActionAfterForceStop(mPm.checkPermission("com.sec.android.app.controlpanel.permission.GET_INTENT_ACTION_AFTER_FORCESTOP", appInfo.packageName) == PackageManager.PERMISSION_GRANTED);
        if (item.isGetIntentActionAfterForceStop()) {
            // The derived action is the package name plus ".RESTART_PACKAGE_ACTION". For example,
            // a package a.b gets a.b.RESTART_PACKAGE_ACTION. This put replaces any earlier value.
            mIntentActionAfterKilledPkg.put(item.getPackageName(), item.getPackageName() + ".RESTART_PACKAGE_ACTION");
        }

        if (mPm.checkPermission("com.sec.android.app.controlpanel.permission.EXCLUDE_MEMORY_CLEAN", appInfo.packageName) == PackageManager.PERMISSION_GRANTED) {
            mMemoryClearHiddenPkg.add(item.getPackageName());
        }
    }

    private boolean canClearUserData(ApplicationInfo appInfo) {
        return (appInfo.flags&ApplicationInfo.FLAG_ALLOW_CLEAR_USER_DATA) != 0;
    }

    private boolean isSystemApp(ApplicationInfo appInfo) {
        return (appInfo.flags&ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private boolean isSystemAppUpdate(ApplicationInfo appInfo) {
        return (appInfo.flags&ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }
    
    private boolean isStoredExternalStorage(ApplicationInfo appInfo) {
        return (appInfo.flags&ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }
    
    /**
     * Returns true when a lookup without GET_UNINSTALLED_PACKAGES fails. That happens for packages
     * that appear only because their data was kept after removal.
     */
    private boolean isStoredDataOnly(ApplicationInfo appInfo) {
        ApplicationInfo installedInfo = null;

        try {
            installedInfo = mPm.getApplicationInfo(appInfo.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (installedInfo == null && appInfo != null) {
            return true;
        }
        return false;
    }

    /**
     * Keeps items that are neither system apps nor updated system apps. Because the source is a
     * HashMap, the order is not defined.
     */
    public List<PackageInfoItem> getInstallAppPackageList() {
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();
        List<PackageInfoItem> installedPackageInfoItems = getInstalledAppList();
        for (PackageInfoItem item: installedPackageInfoItems) {
            if (item != null && !item.isSystemApp() && !item.isSystemAppUpdate()) {
                retList.add(item);
            }
        }
        return retList;
    }

    /**
     * Builds the running list from processes, tasks and services. getRecentTasksList is called
     * only so that it sets each item's recent intent and order; its return value is not used.
     */
    public List<PackageInfoItem> getRunningAppPackageList() {
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();
        HashMap<String, PackageInfoItem> existCheck = new HashMap<String, PackageInfoItem>();
        List<PackageInfoItem> runningPackageInfoItems = new ArrayList<PackageInfoItem>();
        
        List<PackageInfoItem> runningProcess = getRunningAppProcesses();
        List<PackageInfoItem> runningTask = getRunningTasks();
        List<PackageInfoItem> runningService = getRunningServices();
        getRecentTasksList();

        // These are the shared cached items, so this reset also clears the service flag that
        // getRunningServices just set on any package that has a process. The loops below set the
        // flags again.
        for (PackageInfoItem process : runningProcess) {
            process.setTask(false);
            process.setService(false);
        }

        // Tasks are added first. A package with both a task and a service is added once, with only
        // its task flag set by this method.
        for (PackageInfoItem task : runningTask) {
            if (existCheck.get(task.getPackageName()) == null) {
                task.setTask(true);
                runningPackageInfoItems.add(task);
                existCheck.put(task.getPackageName(), task);
            }
        }

        for (PackageInfoItem service : runningService) {
            if (existCheck.get(service.getPackageName()) == null) {
                service.setService(true);
                runningPackageInfoItems.add(service);
                existCheck.put(service.getPackageName(), service);
            }
        }

        // An item is kept when it has a task, or when it is a service in the must-be-shown set. It
        // is then dropped if its package is hidden. For example, a started service of a package
        // with no task and not in mMustBeShownPkg is left out.
        for (PackageInfoItem item : runningPackageInfoItems) {
                if (item.isTask() || item.isService() && mustBeShown(item.getPackageName())) {
                    if (item != null && !mustBeShown(item.getPackageName()) &&
                            !item.isTask() && item.isService() && (item.isSystemApp() || item.isSystemAppUpdate())) { 
                        //do nothing!
                    } else if (item != null && isHiddenPkg(item.getPackageName())) {
                        //do nothing!
                    } else {
                        if (item != null) {
                            retList.add(item);
                        }
                    }
                }
            }
        return retList;
    }

    private List<PackageInfoItem> getInstalledAppList() {
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();
        for (Map.Entry<String, PackageInfoItem> entry: mPackageInfoCacheMap.entrySet()) {
            retList.add(entry.getValue());
        }
        return retList;
    }

    /**
     * Reads up to 1000 tasks and skips tasks with nothing running. When the top and base
     * activities come from different packages, both packages are added, top first. An entry can be
     * null for a package missing from the cache.
     */
    private List<PackageInfoItem> getRunningTasks() {
        PackageInfoItem pkgInfoItem;
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = mAm.getRunningTasks(1000);

        for (ActivityManager.RunningTaskInfo taskInfo: runningTaskInfo) {
            if (taskInfo.numRunning > 0) {

            } else {
                // not running!
                continue;
            }

            if (taskInfo.baseActivity.getPackageName().equals(taskInfo.topActivity.getPackageName())) {
                pkgInfoItem = mPackageInfoCacheMap.get(taskInfo.baseActivity.getPackageName());
                retList.add(pkgInfoItem);
            } else {
                pkgInfoItem = mPackageInfoCacheMap.get(taskInfo.topActivity.getPackageName());
                retList.add(pkgInfoItem);
                PackageInfoItem basePkgInfoItem = mPackageInfoCacheMap.get(taskInfo.baseActivity.getPackageName());
                retList.add(basePkgInfoItem);
            }
        }
        return retList;
    }
    
    /**
     * Only services that are marked started are kept, and each one sets the service flag on its
     * package item. A package with several started services appears several times.
     */
    private List<PackageInfoItem> getRunningServices() {
        PackageInfoItem pkgInfoItem;
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();
        List<ActivityManager.RunningServiceInfo> serviceInfo = mAm.getRunningServices(1000);

        for (ActivityManager.RunningServiceInfo runningService: serviceInfo) {
            if (runningService.started == true) {
            } else {
                continue;
            }

            pkgInfoItem = mPackageInfoCacheMap.get(runningService.service.getPackageName());
            pkgInfoItem.setService(true);
            retList.add(pkgInfoItem);
        }
        return retList;
    }

    /**
     * Reads up to 100 recent tasks and numbers them from 0 in the order ActivityManager returns
     * them. Each resolvable task stores its relaunch intent on the item of its component's
     * package.
     */
    private List<PackageInfoItem> getRecentTasksList() {
        PackageInfoItem pkgInfoItem;
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();
        List<ActivityManager.RecentTaskInfo> recentTasks = mAm.getRecentTasks(100, 0);

        int order = 0;
        for (ActivityManager.RecentTaskInfo info : recentTasks) {
            Intent intent = new Intent(info.baseIntent);
            if (info.origActivity != null) {
                intent.setComponent(info.origActivity);
            }

            // Clears RESET_TASK_IF_NEEDED and adds NEW_TASK, so a stored intent can be started
            // from outside an activity.
            intent.setFlags((intent.getFlags()&~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            ResolveInfo resolveInfo = mPm.resolveActivity(intent, 0);
            if (resolveInfo != null) {
                pkgInfoItem = mPackageInfoCacheMap.get(intent.getComponent().getPackageName());
                pkgInfoItem.setIntent(intent);
                pkgInfoItem.setRecentTaskOrder(order++);
                retList.add(pkgInfoItem);
            }
        }
        return retList;
    }

    /**
     * A process can host several packages, so every package in pkgList gets that process's pid and
     * start time. A package in several processes keeps the values of the last one seen.
     */
    private List<PackageInfoItem> getRunningAppProcesses() {
        PackageInfoItem pkgInfoItem;
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();
        List<ActivityManager.RunningAppProcessInfo> processes = mAm.getRunningAppProcesses();

        long bootTime = Utils.getBootTime();

        for (ActivityManager.RunningAppProcessInfo processInfo: processes) {
            for (int pkgIndex=0; pkgIndex < processInfo.pkgList.length; ++pkgIndex) {
                pkgInfoItem = mPackageInfoCacheMap.get(processInfo.pkgList[pkgIndex]);
                pkgInfoItem.setPid(processInfo.pid);
                // The start time is the sum of the value Utils returns for the pid and
                // Utils.getBootTime, which is read once before the loop.
                pkgInfoItem.setProcessStartTime(Utils.getProcessStartTime(processInfo.pid) + bootTime);
                retList.add(pkgInfoItem);
            }
        }
        return retList;
    }

    /**
     * Lists the packages that answer MAIN with the HOME category. Packages missing from the cache
     * map come back as null entries.
     */
    private List<PackageInfoItem> getLaunchers() {
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();
        // Find the launcher
        Intent intent = new Intent();
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        List<ResolveInfo> apps = mContext.getPackageManager().queryIntentActivities(intent,0);
        for (ResolveInfo r: apps) {
            retList.add(mPackageInfoCacheMap.get(r.activityInfo.packageName));
        }
        return retList;
    }

    /**
     * Queries activities for the custom widget action and category, and maps each result's package
     * to its cached item.
     */
    private List<PackageInfoItem> getSamsungWidgets() {
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();

        // Find the Samsung widgets
        Intent intent = new Intent();
        intent.setAction("com.samsung.sec.android.SAMSUNG_APP_WIDGET_ACTION");
        intent.addCategory("com.samsung.sec.android.SAMSUNG_APP_WIDGET");
        List<ResolveInfo> apps = mContext.getPackageManager().queryIntentActivities(intent,0);

        for (ResolveInfo r: apps) {
            retList.add(mPackageInfoCacheMap.get(r.activityInfo.packageName));
        }
        return retList;
    }

    /**
     * A provider can add its package twice, once for its configure activity and once for the
     * provider itself. Duplicates do no harm because the list is only used for contains checks.
     */
    private List<PackageInfoItem> getWidgets() {
        List<PackageInfoItem> retList = new ArrayList<PackageInfoItem>();

        // Find the installed app widget providers
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        List<AppWidgetProviderInfo> list = appWidgetManager.getInstalledProviders();

        for (AppWidgetProviderInfo r: list) {
            if (r.configure != null) {
                retList.add(mPackageInfoCacheMap.get(r.configure.getPackageName()));
            }
            if (r.provider != null) {
                retList.add(mPackageInfoCacheMap.get(r.provider.getPackageName()));
            }
        }
        return retList;
    }

    /**
     * Each package in each running process gets a level, and it is force-stopped when that level
     * is at most the level argument. A package that appears in several processes is judged and
     * counted once per process.
     */
    public void killAll(int level) {
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = mAm.getRunningAppProcesses();

        List<ActivityManager.RunningTaskInfo> runningTasks = mAm.getRunningTasks(100);
        List<ActivityManager.RunningServiceInfo> runningServices = mAm.getRunningServices(100);

        Log.v("PackageInfo", "----------------------------");
        Log.v("PackageInfo", "Kill ALL!!! Level:" + level);
        Log.v("PackageInfo", "----------------------------");

        HashSet<String> runningTaskPkgs = new HashSet<String>();
        HashSet<String> runningServicePkgs = new HashSet<String>();

        List<PackageInfoItem> samsungWidgets = getSamsungWidgets();
        List<PackageInfoItem> widgets = getWidgets();
        List<PackageInfoItem> launchers = getLaunchers();

        // Only the base activity's package counts as having a running task; top activities from
        // other packages do not.
        for (ActivityManager.RunningTaskInfo info: runningTasks) {
            if (info.numRunning > 0) {
                runningTaskPkgs.add(info.baseActivity.getPackageName());
            }
        }

        // Unlike getRunningServices, every returned service counts here, whether started or not.
        for (ActivityManager.RunningServiceInfo info: runningServices) {
            runningServicePkgs.add(info.service.getPackageName());
        }

        int killCount=0;
        for(ActivityManager.RunningAppProcessInfo item : runningAppProcesses) {
            Log.v("PackageInfo", " +processName : " + item.processName + "[" + item.importance + "," + item.importanceReasonCode+ "]");

            for (String name: item.pkgList) {
                // Each package starts from level 1 and is judged by its own checks below.
                int killLevel = 1;
                Log.v("PackageInfo", " | +pkgName : " + name + "[killLevel:" +  killLevel + "]");
                // Later checks overwrite earlier ones rather than taking the maximum. Order
                // matters: task 2, then acore, widget, launcher or restart action 3, then service
                // 4, then importance, then hidden 5.
                switch (item.importanceReasonCode) {
                default:
                    switch (item.importance) {
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY:
                        killLevel = 1;
                        Log.v("PackageInfo", " | \\ level 1 check : item.importance:" + item.importance);
                    default:
                    }

                    // Running task priority
                    if (runningTaskPkgs.contains(name)) {
                        killLevel = 2;
                        Log.v("PackageInfo", " | \\ level 2 check : runningTask!");
                    }
                    // acore have an important role 
                    if (item.processName.equals("android.process.acore")) {
                        killLevel = 3;
                        Log.v("PackageInfo", " | \\ level 3 check : acore process!!");
                    }       
                    // The widget and launcher lists hold cached items, so the match is against the
                    // cached item for this package name.
                    if (samsungWidgets.contains(mPackageInfoCacheMap.get(name))) {
                        killLevel = 3;
                        Log.v("PackageInfo", " | \\ level 3 check : samsungWidget!");
                    }
        
                    if (widgets.contains(mPackageInfoCacheMap.get(name))) {
                        killLevel = 3;
                        Log.v("PackageInfo", " | \\ level 3 check : widget!");
                    }
        
                    if (launchers.contains(mPackageInfoCacheMap.get(name))) {
                        killLevel = 3;
                        Log.v("PackageInfo", " | \\ level 3 check : launcher!");
                    }

                    if (mIntentActionAfterKilledPkg.containsKey(name)) {
                        killLevel = 3;
                        Log.v("PackageInfo", " | \\ level 3 IntentActionAfterKilledPkg!");
                    }
 
                    try {
                        ApplicationInfo applicationInfo = mPm.getApplicationInfo(name, PackageManager.GET_UNINSTALLED_PACKAGES);
                        if (applicationInfo != null) {
                            if (!isSystemApp(applicationInfo) && !isSystemAppUpdate(applicationInfo)) {
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.v("PackageInfo", "getApplicationInfo() NameNotFoundException", e);
                    }

                    if (runningServicePkgs.contains(name)) {
                        killLevel = 4;
                        Log.v("PackageInfo", " | \\ level 4 check : runningService!");
                    }
                    // This runs after the service check. A process with foreground, visible or
                    // service importance therefore ends at 3 even when it has a running service,
                    // so a level-3 call stops it.
                    switch (item.importance) {
                        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                            Log.v("PackageInfo", " | \\ level 4 check : item.importance:" + item.importance);
                            killLevel = 3;
                            break;
                        default:
                    }

                    // A match on either the process name or the package name sets 5, the highest
                    // level, so these packages are stopped only by a call with level 5 or more.
                    for (String hiddenItem : mMemoryClearHiddenPkg) {
                        if (hiddenItem.equals(item.processName)) {
                            killLevel = 5;
                            Log.v("PackageInfo", " | \\ level 5 check : ProcessName is hiddenPackage!");
                            break;
                        }
                        if (hiddenItem.equals(name)) {
                            killLevel = 5;
                            Log.v("PackageInfo", " | \\ level 5 check : PackageName is hiddenPackage!");
                            break;
                        }
                    }

                    // Only the static array is checked here. Packages hidden through the
                    // permission or as launchers are not raised to 5 by this loop.
                    for (String hiddenItem : mHiddenPkgString) {
                        if (hiddenItem.equals(name)) {
                            killLevel = 5;
                            break;
                        }
                    }


                    // Example: a background process whose package has a running task ends at level
                    // 2, so killAll(2) stops it and killAll(1) does not.
                    if (killLevel <= level) {
                        Log.v("PackageInfo", " |  \\Killed!! " + name);
                        killPackage(name);
                        killCount ++;
                    }
                }
            }
        }
        // The count shown is the number of stop calls made. A package found in two processes adds
        // two.
        Toast.makeText(mContext, String.format(mContext.getString(R.string.exit_notification), killCount), Toast.LENGTH_SHORT).show();
    }

    /**
     * Cached after the first successful lookup. If the lookup returns null, it is tried again on
     * the next killPackage call.
     */
    private Method killMethod;
    /**
     * Invokes the found method on ActivityManager with the package name. If no method was found,
     * nothing happens. Invocation errors are printed and not rethrown, so callers cannot tell
     * whether the stop happened.
     */
    public void killPackage(String pkgName) {
        if (killMethod == null) {
            killMethod = getKillPackageMethod();
        }

        if (killMethod != null) {
            try {
                killMethod.invoke(mAm, pkgName);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Below API level 8 it looks up restartPackage; from level 8 on it looks up forceStopPackage.
     * Both take a package name and are looked up through reflection. On failure it returns null.
     */
    private Method getKillPackageMethod() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            try {
                return ActivityManager.class.getMethod("restartPackage", String.class);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } else {
            try {
                return ActivityManager.class.getMethod("forceStopPackage", String.class);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns true at the first item that can be killed. An empty list gives false.
     */
    public boolean isThereAppCanBeKilled(List<PackageInfoItem> list) {
        boolean retVal = false;

        for (PackageInfoItem item: list) {
            if (item.isCanKilled()) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    public void unregisterObserver(Observer o) {
        mObserver.remove(o);
    }

    public void registerObserver(Observer o) {
        mObserver.add(o);
    }

    /**
     * The identity check against DefaultAppIcon means the icon is loaded only once per item, until
     * updatePackageInfo resets it.
     */
    public void loadIcon(PackageInfoItem item) {
        if (item.getAppIcon() == PackageInfoItem.DefaultAppIcon) {
            try {
                item.setAppIcon(mPm.getApplicationInfo(item.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES).loadIcon(mPm));
            } catch (PackageManager.NameNotFoundException e) {
                Log.v("PackageInfo", "loadLabel() NameNotFoundException", e);
            }
        }
    }

    /**
     * If the package can no longer be found, the name stays null and saveCache leaves the item
     * out.
     */
    public void loadLabel(PackageInfoItem item) {
        if (item.getAppName() == null) {
            try {
                item.setAppName(mPm.getApplicationInfo(item.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES).loadLabel(mPm));
            } catch (PackageManager.NameNotFoundException e) {
                Log.v("PackageInfo", "loadLabel() NameNotFoundException", e);                    
            }
        }
    }

    /**
     * On timeout the item stays marked not computed, so a later call tries again. When the
     * callback reports failure or no stats, both sizes become -1 and show as invalid, and the item
     * is marked computed.
     */
    public void loadSize(PackageInfoItem item) {
        if (!item.isSizeComputed()) {
            if (computeSizeOfPackage(item)) {
                long code, data;
                if (mSizeObserver.succeeded && mSizeObserver.stats != null) {
                    code = mSizeObserver.stats.codeSize;
                    data = mSizeObserver.stats.dataSize;
                } else {
                    code = -1L;
                    data = -1L;
                }
                item.setCodeSize(code);
                item.setDataSize(data);
                item.setCodeSizeFormatted(getSizeStr(code));
                item.setDataSizeFormatted(getSizeStr(data));
                item.setSizeComputed(true);
            }
        }
    }
}
