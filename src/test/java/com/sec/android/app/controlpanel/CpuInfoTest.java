/*
 * Checks that CpuInfo measures this test process's own CPU use between init() and update(), and
 * that it prints that process by name and pid with its package below.
 */
package com.sec.android.app.controlpanel;

import static org.junit.Assert.assertTrue;

import com.sec.android.app.controlpanel.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CpuInfoTest {
	@Test
	public void measuresTheCpuUseOfABusyProcessFromProc() {
		Device.seed(Device.load());
		CpuInfo cpu = CpuInfo.getInstance(RuntimeEnvironment.getApplication());
		cpu.init();
		// Spins for 400 ms so this process spends CPU ticks between the two samples; the test then
		// expects a usage above 20 for it.
		long end = System.currentTimeMillis() + 400;
		while (System.currentTimeMillis() < end) {
		}
		cpu.update();
		float usage = cpu.getCpuUsage(Device.SELF);
		assertTrue("usage " + usage, usage > 20);
		String print = cpu.getCpuUsagePrint(5);
		// this process is listed by its process name, with its package
		assertTrue(print, print.matches("(?s)com\\.\\S+\\[" + Device.SELF + "\\]: +\\d+\\.\\d\\d%\n---\\[0\\]com\\..*"));
	}
}
