/*
 * Host helper (Robolectric, not app code): seeds the shadows with a device, its installed apps
 * from stubs/host/device.csv (or a test's own list), the running ones under real pids of this
 * machine, one mounted storage volume, and this machine's StatFs and memory figures.
 */
package com.sec.android.app.controlpanel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Device {
	public static final String DATA_FILE = "stubs/host/device.csv";
	public static final String STORAGE = "/sdcard";
	public static final long DAY = 86400000L;

	public static final int SELF = (int) ProcessHandle.current().pid();
	public static final int PARENT = (int) ProcessHandle.current().parent().map(ProcessHandle::pid).orElse((long) SELF)
			.longValue();

	public static class App {
		public String pkg;
		public String label;
		public boolean system;
		public boolean sdcard;
		public long codeSize;
		public long dataSize;
		public long installedTime;
		/** last-used time for the usage provider, or null for no record */
		public Long lastUsed;
		/** task, service, process or null */
		public String running;
		public int pid = -1;
		public int importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;

		public App(String pkg, String label) {
			this.pkg = pkg;
			this.label = label;
			installedTime = System.currentTimeMillis() - 100 * DAY;
		}

		public App run(String kind, int pid, int importance) {
			running = kind;
			this.pid = pid;
			this.importance = importance;
			return this;
		}
	}

	/** The apps of the data file. */
	public static List<App> load() {
		List<App> apps = new ArrayList<App>();
		long now = System.currentTimeMillis();
		try {
			for (String line : Files.readAllLines(Paths.get(DATA_FILE))) {
				if (line.startsWith("#") || line.trim().isEmpty())
					continue;
				String[] f = line.split(",");
				App a = new App(f[0], f[1]);
				a.system = f[2].equals("1");
				a.sdcard = f[3].equals("1");
				a.codeSize = Long.parseLong(f[4]) * 1024;
				a.dataSize = Long.parseLong(f[5]) * 1024;
				a.installedTime = now - Long.parseLong(f[6]) * DAY;
				a.lastUsed = f[7].equals("-") ? null : now - Long.parseLong(f[7]) * DAY;
				if (!f[8].equals("-"))
					a.run(f[8], f[9].equals("self") ? SELF : PARENT, Integer.parseInt(f[10]));
				apps.add(a);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return apps;
	}

	/** Installs the apps, runs the running ones, and sets up storage, memory and usage records. */
	public static void seed(List<App> apps) {
		reset();
		Application context = RuntimeEnvironment.getApplication();
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (App a : apps) {
			install(a);
			if (a.lastUsed != null)
				UsageProvider.LAST_USED.put(a.pkg, a.lastUsed);
			if (a.running == null)
				continue;
			ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(a.pkg, a.pid,
					new String[] { a.pkg });
			p.importance = a.importance;
			processes.add(p);
			if (a.running.equals("task")) {
				ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
				t.baseActivity = t.topActivity = new ComponentName(a.pkg, a.pkg + ".Main");
				t.numRunning = 1;
				tasks.add(t);
			} else if (a.running.equals("service")) {
				ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
				s.service = new ComponentName(a.pkg, a.pkg + ".Service");
				s.pid = a.pid;
				s.process = a.pkg;
				s.started = true;
				services.add(s);
			}
		}
		ShadowActivityManager am = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		am.setProcesses(processes);
		am.setTasks(tasks);
		am.setServices(services);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = meminfo("MemTotal:") * 1024;
		memory.availMem = meminfo("MemAvailable:") * 1024;
		am.setMemoryInfo(memory);

		new File(STORAGE).mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(STORAGE));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		shadowOf(sm).resetStorageVolumeList();
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("internal", new File(STORAGE), "Internal storage",
				UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).build());
		registerStats(STORAGE, new File(STORAGE));
		registerStats(Environment.getDataDirectory().getPath(), new File("/"));
		UsageProvider.register(2);
	}

	/**
	 * The app's singletons keep the first context they are given, across tests in one run: this
	 * drops them, and the usage records, so the next use starts on the current device.
	 */
	public static void reset() {
		for (String name : new String[] { "PackageInfo", "PackageInfoItemFactory", "CpuInfo", "MemoryInfo",
				"StorageInfo", "BatteryInfo" }) {
			try {
				Field instance = Class.forName("com.sec.android.app.controlpanel." + name).getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
		UsageProvider.LAST_USED.clear();
	}

	/** Installs (or replaces) one app with its flags, label, sizes and install time. */
	public static void install(App a) {
		PackageInfo info = new PackageInfo();
		info.packageName = a.pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = a.pkg;
		info.applicationInfo.nonLocalizedLabel = a.label;
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED | (a.system ? ApplicationInfo.FLAG_SYSTEM : 0)
				| (a.sdcard ? ApplicationInfo.FLAG_EXTERNAL_STORAGE : 0);
		File dataDir = new File(System.getProperty("java.io.tmpdir"), "device-data/" + a.pkg);
		dataDir.mkdirs();
		dataDir.setLastModified(a.installedTime);
		info.applicationInfo.dataDir = dataDir.getPath();
		PackageStats stats = new PackageStats(a.pkg);
		stats.codeSize = a.codeSize;
		stats.dataSize = a.dataSize;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
	}

	/** StatFs figures of path: those of this machine's file system that holds real. */
	private static void registerStats(String path, File real) {
		int size = ShadowStatFs.BLOCK_SIZE;
		ShadowStatFs.registerStats(path, (int) (real.getTotalSpace() / size), (int) (real.getFreeSpace() / size),
				(int) (real.getUsableSpace() / size));
	}

	/**
	 * Lets the screens settle: runs the main looper's due messages (and clock) while their
	 * background tasks run on real threads, for about the given real time.
	 */
	public static void settle(long millis) {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A figure of this machine's /proc/meminfo, in kB. */
	public static long meminfo(String field) {
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/meminfo")))
				if (line.startsWith(field))
					return Long.parseLong(line.substring(field.length()).trim().split("\\s+")[0]);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return 0;
	}
}
