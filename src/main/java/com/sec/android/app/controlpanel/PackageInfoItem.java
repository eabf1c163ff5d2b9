/*
 * Holds what the app lists show for one package: its name, label and icon, its pid, and CPU and
 * memory usage with ready-made display strings. It also carries code and data sizes and flags that
 * control where and how the item is listed. Items are plain mutable records filled through
 * setters; MemoryInfo reads getPid and writes back through setMemUsage. Each construction takes
 * the next id from a static counter.
 */
package com.sec.android.app.controlpanel;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.Formatter;

public class PackageInfoItem {

	/**
	 * Loaded from the platform's resources once, when the class is initialised, and shared by
	 * every item until setAppIcon replaces it.
	 */
	public static Drawable DefaultAppIcon = Resources.getSystem().getDrawable(
			android.R.drawable.sym_def_app_icon);

	/**
	 * Counter shared by all items; ids start at 0 and rise by one per construction.
	 */
	private static int sLastIdx = 0;

	private int id;
	/**
	 * Only used when the item is neither a task nor a service; see getCategory.
	 */
	int category = 1;
	private boolean canKilled = true;
	
	private String packageName;

	private CharSequence appDetail = "";
	private Drawable appIcon;
	private CharSequence appName;

	private String cpuUsageString = "";
	private String memUsageString = "";
	/**
	 * These display strings are set separately from the raw sizes; setDataSize and setCodeSize
	 * leave them unchanged.
	 */
	private String dataSizeFormatted = "";
	private String codeSizeFormatted = "";

	private float cpuUsage = 0;
	private long memUsage = 0;
	
	private long dataSize = 0;
	private long codeSize = 0;

	/**
	 * Starts at -1 until setPid runs.
	 */
	private int pid = -1;
	
	/**
	 * Both start at -1 until their setters run.
	 */
	private long processStartTime = -1;
	private int recentTaskOrder = -1;

	private boolean sizeComputed;
	private boolean systemApp;
	private boolean systemAppUpdate;
	private boolean task;
	private boolean service;

	private Intent intent;

	private int storedExternalStorage = 0;

	private boolean hideRunningAppList = false;
	private boolean mustBeShowRunningAppList = false;
	private boolean getIntentActionAfterForceStop = false;
	
	private long installedTime = 0;

	/**
	 * Last-used time from the usage records; 0 where there is none, which the unused list shows as
	 * the install date.
	 */
	private long lastAccessedOverPeriodTime = 0;

	private boolean canClearData;
	
	public void setCpuUsage(float cpuUsage) {
		this.cpuUsage = cpuUsage;
    	Formatter f = new Formatter();
    	// Formats with two decimals and a minimum width of 2, so 7.5 gives "7.50%".
    	cpuUsageString = f.format("%2.2f", cpuUsage) + "%";		
	}

	
	public PackageInfoItem(String packageName) {
		this.packageName = packageName;
		appIcon = PackageInfoItem.DefaultAppIcon;
		this.id = sLastIdx++;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public CharSequence getAppName() {
		return appName;
	}

	public void setAppName(CharSequence appName) {
		this.appName = appName;
	}

	public float getCpuUsage() {
		return cpuUsage;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public String getCpuRateFormatted() {
		return cpuUsageString;
	}

	public long getMemUsage() {
		return memUsage;
	}

	public void setMemUsage(long memUsage) {
		this.memUsage = memUsage;
    	Formatter f = new Formatter();
    	// Takes kilobytes, as MemoryInfo supplies total PSS, and shows megabytes: 51200 becomes
    	// "50.00MB".
    	memUsageString = f.format("%2.2f", memUsage/1024f) + "MB";
	}

	public String getMemUsageString() {
		return memUsageString;
	}

	public long getDataSize() {
		return dataSize;
	}

	public void setDataSize(long dataSize) {
		this.dataSize = dataSize;
	}

	public void setDataSizeFormatted(String dataSizeFormatted) {
		this.dataSizeFormatted = dataSizeFormatted;
	}

	public long getCodeSize() {
		return codeSize;
	}

	public void setCodeSize(long codeSize) {
		this.codeSize = codeSize;
	}

	public void setCodeSizeFormatted(String codeSizeFormatted) {
		this.codeSizeFormatted = codeSizeFormatted;
	}

	public long getCodeDataSize() {
		// Sum of the two raw sizes; both are 0 until set.
		return codeSize + dataSize;
	}

	public boolean isTask() {
		return task;
	}

	public boolean isService() {
		return service;
	}

	public int getCategory() {
		// A task always reports 1 and a service 2, and the task flag wins when both are set;
		// otherwise the category field is returned, which is 1 by default.
		return isTask() ? 1
				: isService() ? 2 : category;
	}

	public boolean isSystemApp() {
		return systemApp;
	}

	public boolean isSystemAppUpdate() {
		return systemAppUpdate;
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	/**
	 * Marks that codeSize and dataSize have been filled; nothing in this class sets it on its own.
	 */
	public void setSizeComputed(boolean sizeComputed) {
		this.sizeComputed = sizeComputed;
	}

	public boolean isSizeComputed() {
		return sizeComputed;
	}

	public boolean isCanKilled() {
		return canKilled;
	}

	public void setCanClearData(boolean canClearData) {
		this.canClearData = canClearData;
	}
	
	public void setSystemApp(boolean systemApp) {
		this.systemApp = systemApp;
	}
	
	public void setSystemAppUpdate(boolean systemAppUpdate) {
		this.systemAppUpdate = systemAppUpdate;
	}


	public void setTask(boolean task) {
		this.task = task;
	}
	
	public void setService(boolean service) {
		this.service = service;
	}

	public void setStoredExternalStorage(int storedExternalStorage) {
		this.storedExternalStorage = storedExternalStorage;
	}

	public int getStoredExternalStorage() {
		return storedExternalStorage;
	}

	public void setHideRunningAppList(boolean hideRunningAppList) {
		this.hideRunningAppList = hideRunningAppList;
	}

	public boolean isHideRunningAppList() {
		return hideRunningAppList;
	}

	public void setMustBeShowRunningAppList(boolean mustBeShowRunningAppList) {
		this.mustBeShowRunningAppList = mustBeShowRunningAppList;
	}

	public boolean isMustBeShowRunningAppList() {
		return mustBeShowRunningAppList;
	}
	
	public void setGetIntentActionAfterForceStop(
			boolean getIntentActionAfterForceStop) {
		this.getIntentActionAfterForceStop = getIntentActionAfterForceStop;
	}

	public boolean isGetIntentActionAfterForceStop() {
		return getIntentActionAfterForceStop;
	}


	public void setInstalledTime(long installedTime) {
		this.installedTime = installedTime;
	}

	public long getInstalledTime() {
		return installedTime;
	}

	public void setLastAccessedOverPeriodTime(long lastAccessedOverPeriodTime) {
		this.lastAccessedOverPeriodTime = lastAccessedOverPeriodTime;
	}

	public long getLastAccessedOverPeriodTime() {
		return lastAccessedOverPeriodTime;
	}
	
	
	public void setProcessStartTime(long processStartTime) {
		this.processStartTime = processStartTime;
	}

	public long getProcessStartTime() {
		return processStartTime;
	}
	
	public void setRecentTaskOrder(int recentTaskOrder) {
		this.recentTaskOrder = recentTaskOrder;
	}

	public int getRecentTaskOrder() {
		return recentTaskOrder;
	}
	
}
