package com.sec.android.app.controlpanel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Samples CPU time from /proc. Each update() measures the ticks spent since the previous sample,
 * for the whole CPU (/proc/stat) and for each process (/proc/<pid>/stat).
 */
public class ProcessStats {

	public static class Stats {
		public final int pid;
		public String baseName;
		/** User and system ticks of this process since the previous sample. */
		public int rel_utime;
		public int rel_stime;

		long base_utime;
		long base_stime;

		Stats(int pid) {
			this.pid = pid;
		}
	}

	/** user (with nice), system, irq (with softirq) and idle (with iowait) ticks of the last sample */
	private long[] mBaseCpuTimes;
	private int mRelUserTime;
	private int mRelSystemTime;
	private int mRelIrqTime;
	private int mRelIdleTime;

	private HashMap<Integer, Stats> mProcStats = new HashMap<Integer, Stats>();
	private final List<Stats> mWorkingStats = new ArrayList<Stats>();

	/** Per-thread figures are not sampled: includeThreads is accepted as the callers pass it. */
	public ProcessStats(boolean includeThreads) {
	}

	/** Takes a fresh baseline: the next update() measures from here. */
	public void init() {
		mBaseCpuTimes = null;
		mProcStats.clear();
		update();
	}

	public void update() {
		long[] cpu = readCpuTimes();
		if (cpu != null) {
			if (mBaseCpuTimes != null) {
				mRelUserTime = (int) (cpu[0] - mBaseCpuTimes[0]);
				mRelSystemTime = (int) (cpu[1] - mBaseCpuTimes[1]);
				mRelIrqTime = (int) (cpu[2] - mBaseCpuTimes[2]);
				mRelIdleTime = (int) (cpu[3] - mBaseCpuTimes[3]);
			} else {
				mRelUserTime = mRelSystemTime = mRelIrqTime = mRelIdleTime = 0;
			}
			mBaseCpuTimes = cpu;
		}

		HashMap<Integer, Stats> current = new HashMap<Integer, Stats>();
		mWorkingStats.clear();
		String[] names = new File("/proc").list();
		if (names != null) {
			for (String name : names) {
				int pid;
				try {
					pid = Integer.parseInt(name);
				} catch (NumberFormatException e) {
					continue;
				}
				Stats st = readProcStats(pid, mProcStats.get(pid));
				if (st == null)
					continue;
				current.put(pid, st);
				if (st.rel_utime + st.rel_stime > 0)
					mWorkingStats.add(st);
			}
		}
		mProcStats = current;
		Collections.sort(mWorkingStats, new Comparator<Stats>() {
			public int compare(Stats a, Stats b) {
				return (b.rel_utime + b.rel_stime) - (a.rel_utime + a.rel_stime);
			}
		});
	}

	public int getLastUserTime() {
		return mRelUserTime;
	}

	public int getLastSystemTime() {
		return mRelSystemTime;
	}

	public int getLastIrqTime() {
		return mRelIrqTime;
	}

	public int getLastIdleTime() {
		return mRelIdleTime;
	}

	/** Processes whose CPU time moved since the previous sample, the busiest first. */
	public List<Stats> getWorkingStats() {
		return mWorkingStats;
	}

	public Stats getWorkingStatsByPid(int pid) {
		for (Stats st : mWorkingStats) {
			if (st.pid == pid)
				return st;
		}
		return null;
	}

	/** The first line of /proc/stat: "cpu user nice system idle iowait irq softirq ..." */
	private static long[] readCpuTimes() {
		String line = readLine("/proc/stat");
		if (line == null || !line.startsWith("cpu "))
			return null;
		String[] f = line.trim().split("\\s+");
		long[] v = new long[8];
		for (int i = 1; i < f.length && i < v.length; i++)
			v[i] = Long.parseLong(f[i]);
		return new long[] { v[1] + v[2], v[3], v[6] + v[7], v[4] + v[5] };
	}

	/**
	 * /proc/<pid>/stat is "pid (name) state ..." with utime and stime as fields 14 and 15. The name
	 * may hold spaces, so the fields are counted from its closing parenthesis.
	 */
	private static Stats readProcStats(int pid, Stats previous) {
		String line = readLine("/proc/" + pid + "/stat");
		if (line == null)
			return null;
		int open = line.indexOf('(');
		int close = line.lastIndexOf(')');
		if (open < 0 || close < open)
			return null;
		String[] f = line.substring(close + 2).split(" ");
		if (f.length < 13)
			return null;
		long utime = Long.parseLong(f[11]);
		long stime = Long.parseLong(f[12]);

		Stats st = previous != null ? previous : new Stats(pid);
		st.baseName = line.substring(open + 1, close);
		st.rel_utime = previous != null ? (int) (utime - previous.base_utime) : 0;
		st.rel_stime = previous != null ? (int) (stime - previous.base_stime) : 0;
		st.base_utime = utime;
		st.base_stime = stime;
		return st;
	}

	private static String readLine(String path) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(path));
			return br.readLine();
		} catch (IOException e) {
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
