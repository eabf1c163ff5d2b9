/*
 * Samples CPU time through ProcessStats on a Handler loop that runs only while observers are
 * registered. The first registerObserver posts message 1, which initialises the stats, samples
 * once and schedules message 2 a second later; message 2 then samples every three seconds. Each
 * sample sets mTotalCpuTime from the last user, system, irq and idle times and notifies every
 * observer. getCpuUsage and getCpuUsagePrint then express a process's time as a share of that
 * total.
 */
package com.sec.android.app.controlpanel;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CpuInfo implements Observable {

	private Context mContext;
	private static CpuInfo instance = null;
	HashSet<Observer> mObserver = new HashSet<Observer>();

	private float mTotalCpuTime;
	
	final ProcessStats mProcessStats = new ProcessStats(false);

	public static CpuInfo getInstance(Context context) {
		if (instance == null)
			instance = new CpuInfo(context);

		return instance;
	}

	private CpuInfo(Context context) {
		mContext = context;
	}
	
	/**
	 * Returns 0 for a pid with no working-stats entry; otherwise, for example, rel_utime 30 plus
	 * rel_stime 10 over a total of 400 gives 40 * 100 / 400 = 10.0 percent.
	 */
	public float getCpuUsage(int pid) {
		ProcessStats.Stats stat = mProcessStats.getWorkingStatsByPid( pid );
		if ( stat == null ) return 0;
		
		int time = stat.rel_utime + stat.rel_stime;
		
		float usage = time * 100 / mTotalCpuTime;
		return usage;
	}

	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				init();
				processCpuUsage();
				this.sendEmptyMessageDelayed(2, 1000);
				break;
			}
			case 2:
				processCpuUsage();
				this.sendEmptyMessageDelayed(2, 3000);
				break;
			}
		}

	};
	
	public void init() {
		mProcessStats.init();
	}
	
	public void update() {
		processCpuUsage();		
	}

	private void processCpuUsage() {
		try {
			mProcessStats.update();
		} catch (Exception e ) {
			Log.v( "CpuInfo", "processCpuUsage() occured exception", e );
			try {
				mProcessStats.init();
			} catch ( Exception e1 ) {
				Log.v( "CpuInfo", "processCpuUsage()->init() occured exception", e1 );
			}
		}
		int user = mProcessStats.getLastUserTime();
		int system = mProcessStats.getLastSystemTime();
		int irq = mProcessStats.getLastIrqTime();
		int idle = mProcessStats.getLastIdleTime();

		mTotalCpuTime = user + system + irq + idle;
		// A zero total is replaced by 1 so the divisions in getCpuUsage and getCpuUsagePrint never
		// divide by zero.
		if (mTotalCpuTime == 0)
			mTotalCpuTime = 1;
		
		refresh();
	}
	
	public String getCpuUsagePrint(int limit) {
		StringBuilder b = new StringBuilder();
		
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		HashMap<Integer, ActivityManager.RunningAppProcessInfo> packagePid = new HashMap<Integer, ActivityManager.RunningAppProcessInfo>();
		List<ActivityManager.RunningAppProcessInfo> applicationInfo = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo ra : applicationInfo) {		
			packagePid.put(ra.pid, ra);
		}
		
		List<ProcessStats.Stats> stat = mProcessStats.getWorkingStats();
		
		int cnt = 0;
		for ( ProcessStats.Stats s : stat ) {
			// Only the first limit entries are printed: with limit 2 and three stats, the third
			// pass raises cnt to 3 and stops, and a limit of 0 gives an empty string.
			if ( ++cnt > limit ) break;
			float usage = (s.rel_utime + s.rel_stime) * 100 / mTotalCpuTime;
			Formatter f = new Formatter();
			String usageFormatted = f.format("%10.2f", usage ) + "%";
			
			// Pids that match a running app process print its process name and its package list;
			// the rest fall back to baseName.
			ActivityManager.RunningAppProcessInfo ra = packagePid.get( s.pid );
			if ( ra == null ) {
				b.append( s.baseName ).append( "[" ).append( s.pid ).append( "]:" ).append( usageFormatted ).append( "\n" );	
			}
			else {
				b.append( ra.processName ).append( "[" ).append( s.pid ).append( "]:" ).append( usageFormatted ).append( "\n" );
				
				for ( int i = 0; i < ra.pkgList.length; i++ ) {
					b.append( "---[" ).append( i ).append( "]" ).append( ra.pkgList[i] ).append( "\n" );	
				}
			}
			
		}

		return b.toString();
		
	}

	public void registerObserver(Observer o) {
		if ( mObserver.size() == 0 ) {
			mHandler.sendEmptyMessageDelayed(1, 0);
		}
		mObserver.add(o);
	}

	public void unregisterObserver(Observer o) {
		mObserver.remove(o);
		if ( mObserver.size() == 0 ) {
			// Both message kinds are removed, so neither the first nor the repeating sample fires
			// after the last observer leaves.
			mHandler.removeMessages( 1 );
			mHandler.removeMessages( 2 );
		}
	}
	
	public void refresh() {
		for (Observer o : mObserver) {
			o.update(this);
		}
	}

}
