/*
 * Marker with no members that BatteryInfo, CpuInfo and MemoryInfo implement.
 */
package com.sec.android.app.controlpanel;

public interface Observable {
	
}
