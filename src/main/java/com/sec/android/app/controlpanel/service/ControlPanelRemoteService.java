/*
 * Bound service that gives other processes a running-app count and a CPU-usage warning through
 * ITaskManagerService. getRunningApplicationCount stores the running list in runningItems.
 * updateCPUUsage refreshes CpuInfo and runs calcCPUUsage over that stored list, so the count must
 * be fetched before warnings mean anything. initCPUUsage sets a starting CpuInfo reading. The
 * result is kept in three fields that the getters return.
 */
package com.sec.android.app.controlpanel.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sec.android.app.controlpanel.CpuInfo;
import com.sec.android.app.controlpanel.PackageInfo;
import com.sec.android.app.controlpanel.PackageInfoItem;
import com.sec.android.app.controlpanel.R;

import java.util.List;

public class ControlPanelRemoteService extends Service {

	private static final Boolean DBG = false;

	/**
	 * The level and message keep their last values when the warning clears, because calcCPUUsage
	 * then resets only cpu_warning.
	 */
	private String cpu_warning_level = "";
	private String cpu_warning_msg = "";
	private boolean cpu_warning;
	private CpuInfo mCpuInfo;

	/**
	 * Set only by getRunningApplicationCount; it stays null until the first count call, and
	 * calcCPUUsage then sums nothing.
	 */
	private List<PackageInfoItem> runningItems;

	@Override
	public void onCreate() {
		if (DBG)
			Log.v("ControlPanelRemoteService", "getRunningApplicationCount()");
		super.onCreate();
		mCpuInfo = CpuInfo.getInstance(getApplication());
	
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		if (DBG)
			Log.v("ControlPanelRemoteService", "onBind()" + intent);
		return mTaskManagerBinder;
	}
	
	private final ITaskManagerService.Stub mTaskManagerBinder = new ITaskManagerService.Stub() {
		
		public int getRunningApplicationCount() throws RemoteException {
			if (DBG)
				Log.v("ControlPanelRemoteService",
						"getRunningApplicationCount() start");
			int runningAppCount = 0;

			// Any failure is printed and 0 is returned. runningItems keeps its old list if the
			// lookup itself threw.
			try {
				runningItems = PackageInfo.getInstance(getApplication())
						.getRunningAppPackageList();
				runningAppCount = runningItems.size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (DBG)
				Log.v("ControlPanelRemoteService",
						"getRunningApplicationCount() end " + runningAppCount);
			return runningAppCount;
		}
		
		
		public void initCPUUsage() throws RemoteException {
			if (DBG)
				Log.v("ControlPanelRemoteService", "initCPUUsage()");
			try {
				// init followed by update gives a starting reading that later update calls measure
				// against.
				mCpuInfo.init();
				mCpuInfo.update();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		public void updateCPUUsage() throws RemoteException {
			if (DBG)
				Log.v("ControlPanelRemoteService", "updateCPUUsage()");
			try {
				// The update must come first, so calcCPUUsage reads per-pid usage for the latest
				// interval.
				mCpuInfo.update();
				calcCPUUsage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		public boolean isCPUWarning() throws RemoteException {
			if (DBG)
				Log.v("ControlPanelRemoteService", "isCPUWarning() "
						+ cpu_warning);
			return cpu_warning;
		}
	
		public String getCPUWarningLevel() throws RemoteException {
			if (DBG)
				Log.v("ControlPanelRemoteService",
						"getCPUWarningLevel() " + cpu_warning_level);
			return cpu_warning_level;
		}
	
		public String getCPUWarningMessage() throws RemoteException {
			if (DBG)
				Log.v("ControlPanelRemoteService",
						"getCPUWarningMessage() " + cpu_warning_msg);
			return cpu_warning_msg;
		
		}

	};
	
	private void calcCPUUsage() {
		String top_running_pkg = "";
		String top_running_name = "";
		int running_cnt = 0;
		float total_cpu_usage = 0;
		float top_cpu_usage = 0;
		if (runningItems != null) {
			for (PackageInfoItem item : runningItems) {
				float cpu_usage = mCpuInfo.getCpuUsage(item.getPid());
				if (DBG)
					Log.v("ControlPanelRemoteService",
							"calcCPUUsage() packageName:" + item.getPackageName()
									+ " usage:" + cpu_usage);
				total_cpu_usage += cpu_usage;
				// Comparison is strictly greater, so on ties the earlier item stays on top. An
				// item at 0 never becomes the top item.
				if (cpu_usage > top_cpu_usage) {
					top_cpu_usage = cpu_usage;
					top_running_pkg = item.getPackageName();
				}
				// Only items with nonzero usage count; getWarningMsg uses this count to choose its
				// wording.
				if (cpu_usage > 0.0f) {
					running_cnt++;
				}
			}
		}
		// The label is looked up only if some item used CPU. If the package is not found,
		// top_running_name stays empty.
		if (running_cnt > 0) {
			PackageManager pm = getApplication().getPackageManager();
			try {		
				ApplicationInfo applicationInfo = pm.getApplicationInfo(top_running_pkg, PackageManager.GET_UNINSTALLED_PACKAGES);
				top_running_name = applicationInfo.loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				Log.v("ControlPanelRemoteService",
						"calcCPUUsage() NameNotFoundException", e);
			}
		}
		// Thresholds: a total of 7.5 gives a level1 warning, 12 gives level2, and exactly 5.0
		// gives no warning.
		if (total_cpu_usage > 5.0f) {
			cpu_warning = true;
			cpu_warning_level = getWarningLevel(total_cpu_usage);
			cpu_warning_msg = getWarningMsg(top_running_name,
					top_cpu_usage, running_cnt);
		} else {
			cpu_warning = false;
		}
		if (DBG)
			Log.v("ControlPanelRemoteService", "calcCPUUsage() cpu_warning:"
					+ cpu_warning);
		if (DBG)
			Log.v("ControlPanelRemoteService",
					"calcCPUUsage() cpu_warning_level:" + cpu_warning_level);
		if (DBG)
			Log.v("ControlPanelRemoteService",
					"calcCPUUsage() cpu_warning_msg:" + cpu_warning_msg);
		if (DBG)
			Log.v("ControlPanelRemoteService",
					"calcCPUUsage() top_cpu_usage:" + top_cpu_usage);
		if (DBG)
			Log.v("ControlPanelRemoteService",
					"calcCPUUsage() total_cpu_usage:" + total_cpu_usage);
	}

	private String getWarningLevel(float total_cpu_usage) {
		if (total_cpu_usage > 10.0f) {
			return "level2";
		} else if (total_cpu_usage > 5.0f) {
			return "level1";
		} else {
			return "";
		}
	}

	/**
	 * Builds consuming_program, then "(" and the top app's name, then " " with consuming_more when
	 * more than one item used CPU, then ")" and consuming_battery.
	 */
	private String getWarningMsg(String top_running_name,
			float top_cpu_usage, int running_cnt) {
		StringBuilder msg = new StringBuilder();

		msg.append(getApplicationContext().getText(
				R.string.consuming_program));
		msg.append("(");
		msg.append(top_running_name);
		if (running_cnt > 1) {
			msg.append(" ").append(getApplicationContext().getText(R.string.consuming_more));
		}
		msg.append(")");
		msg.append(getApplicationContext().getText(R.string.consuming_battery));
		return msg.toString();
	}

}
