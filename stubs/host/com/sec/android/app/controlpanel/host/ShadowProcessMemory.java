/*
 * Host stand-in (Robolectric shadow): ActivityManager.getProcessMemoryInfo returns null under
 * Robolectric. This gives each pid a Debug.MemoryInfo whose total PSS is that process's PSS from
 * this machine's /proc/<pid>/smaps_rollup (0 where the process is gone).
 */
package com.sec.android.app.controlpanel.host;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			try {
				for (String line : Files.readAllLines(Paths.get("/proc/" + pids[i] + "/smaps_rollup")))
					if (line.startsWith("Pss:"))
						infos[i].otherPss = Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
			} catch (IOException e) {
			}
		}
		return infos;
	}
}
