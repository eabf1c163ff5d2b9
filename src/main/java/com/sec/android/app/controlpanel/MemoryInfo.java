/*
 * While observers are registered, refreshes the memory use of a shared list of PackageInfoItem
 * objects every three seconds, starting 500 ms after the first registration. Each tick starts a
 * GetMemInfo task. In the background it asks ActivityManager for the total PSS of every observed
 * pid and stores it on the matching item; then, on the UI thread, it reloads system memory info
 * and notifies observers. updateObservedPackageList and the background task share mObservedItems,
 * and both lock on that list.
 */
package com.sec.android.app.controlpanel;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MemoryInfo implements Observable {

	private final boolean DBG = false;
	private final String TAG = "MemoryInfo";
	
	private Context mContext;
	private static MemoryInfo instance = null;
	private ActivityManager.MemoryInfo mMemInfo = new ActivityManager.MemoryInfo();
	private ActivityManager mAm;

	private List<PackageInfoItem> mObservedItems = new ArrayList<PackageInfoItem>();
	private HashSet<Observer> mObserver = new HashSet<Observer>();

	public static MemoryInfo getInstance(Context context) {
		if (instance == null)
			instance = new MemoryInfo(context);

		return instance;
	}

	private MemoryInfo(Context c) {
		mContext = c;
		mAm = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				// The task receives mObservedItems itself, not a copy, so the lock taken in
				// doInBackground guards the same list it reads.
				new GetMemInfo(mObservedItems).execute();
				sendEmptyMessageDelayed(1, 3000);
				break;
			}
			}
		}
	};

	public void registerObserver(Observer o) {

		if (mObserver.size() == 0) {
			mHandler.sendEmptyMessageDelayed(1, 500);
		}
		mObserver.add(o);
	}

	public void unregisterObserver(Observer o) {
		mObserver.remove(o);
		if (mObserver.size() == 0)
			mHandler.removeMessages(1);
	}

	public void refresh() {

		mAm.getMemoryInfo(mMemInfo);

		for (Observer o : mObserver) {
			o.update(this);
		}
	}
	
	private class GetMemInfo extends AsyncTask<Void, Void, Void> {
		
		List<PackageInfoItem> list;
		
		public GetMemInfo(List<PackageInfoItem> list) {
			this.list = list;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			synchronized (mObservedItems) {
				updateUsedMem(list);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			refresh();
		}
		
	}
	
	/**
	 * getProcessMemoryInfo returns one entry per pid in the same order, so index i of the result
	 * belongs to pids[i]. The map then gives each item its value in kB, for example 51200, which
	 * setMemUsage shows as 50.00MB.
	 */
	public void updateUsedMem(List<PackageInfoItem> list) {
		int size = list.size();
		int[] pids = new int[size];
		for (int i = 0; i < pids.length; i++) {
			PackageInfoItem p = list.get(i);
			pids[i] = p.getPid();
		}
		
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();

		Debug.MemoryInfo[] m = mAm.getProcessMemoryInfo(pids);

		for (int i = 0; i < pids.length; i++) {
			map.put(pids[i], m[i].getTotalPss());
		}

		for (PackageInfoItem p : list) {
			Integer memUsage = map.get( p.getPid() ); 
			if (  memUsage != null)
				p.setMemUsage(memUsage);
		}
	}
	

	public long getAvailMem() {
		mAm.getMemoryInfo(mMemInfo);
		return mMemInfo.availMem;
	}
	
	public long getTotalMemory() {
		String[] memInfoFields = new String[] {
	            "MemTotal:",
	            "MemFree:",
	            "Buffers:",
	            "Cached:",
	            "Active:",
	            "Inactive:",
	            "AnonPages:",
	            "Mapped:",
	            "Slab:",
	            "SReclaimable:",
	            "SUnreclaim:",
	            "PageTables:",
	    };
	    long[] memInfoSizes = new long[memInfoFields.length];

		android.os.Process.readProcLines("/proc/meminfo",
                memInfoFields, memInfoSizes);
	
		// /proc/meminfo reports kB
		for (int i=0; i<memInfoSizes.length; i++) {
			// For example, a MemTotal line of 2048000 kB becomes 2097152000 bytes; only index 0,
			// MemTotal, is returned.
			memInfoSizes[i] *= 1024;
		}
		
		return memInfoSizes[0];
	}


	public void updateObservedPackageList(List<PackageInfoItem> l) {
		
		synchronized ( mObservedItems ) {
			mObservedItems.clear();
			for ( PackageInfoItem p : l ) {
				// PackageInfoItem does not override equals, so contains only skips the same object
				// passed twice.
				if ( mObservedItems.contains( p ) == false )
					mObservedItems.add(p);
			}
		}
	}

}
