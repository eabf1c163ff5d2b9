/*
 * Holds static helpers for the control panel: typed reads and writes on the app's default
 * SharedPreferences, detection of a locale or mobile network code change since the last saved
 * snapshot, parsing of boot time and per-process start time from /proc, and checks on external
 * storage. isLocaleChange only reads the snapshot and writeLocaleConfig only stores it, so a
 * caller must call writeLocaleConfig after acting on a change or every later check keeps reporting
 * one. Both /proc readers return -1 whenever the value cannot be found or read.
 */
package com.sec.android.app.controlpanel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	
	/**
	 * Returns the stored int for key, or value when the key is absent; every get helper here reads
	 * the same default preferences file that the set helpers write.
	 */
	public static int getIntPref(Context context, String key, int value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt(key, value);
	}
	
	/**
	 * Writes with commit(), which saves synchronously on the calling thread, so a later get sees
	 * the new value.
	 */
	public static void setIntPref(Context context, String key, int value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = sp.edit();
		e.putInt(key, value);
		e.commit();
	}
	
	public static long getLongPref(Context context, String key, long value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getLong(key, value);
	}
	
	public static void setLongPref(Context context, String key, long value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = sp.edit();
		e.putLong(key, value);
		e.commit();
	}
	
	public static String getStringPref(Context context, String key, String value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(key, value);
	}
	
	public static void setStringPref(Context context, String key, String value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = sp.edit();
		e.putString(key, value);
		e.commit();
	}
	
	/**
	 * Compares the current locale string, mcc and mnc with the snapshot saved by
	 * writeLocaleConfig; for example a saved en_US with mcc 310 against a current en_GB with mcc
	 * 310 returns true, as does the same locale with mcc 310 saved and 311 now.
	 */
	public static boolean isLocaleChange(Context context) {
		Configuration cfg = context.getResources().getConfiguration();
		String locale = cfg.locale.toString();
		String oldLocale = getStringPref(context, "locale", "");
		int mcc = cfg.mcc;
		int oldMcc = getIntPref(context, "mcc", -1);
		int mnc = cfg.mnc;
		int oldMnc = getIntPref(context, "mnc", -1);
		
		// An empty saved locale means no snapshot has been written yet, so that case reports a
		// change before any field is compared.
		if(oldLocale.equals(""))
			return true;
		
		if(locale.equals(oldLocale) == false || mcc != oldMcc || mnc != oldMnc)
			return true;
		
		return false;
	}
	
	/**
	 * All three values go through one editor so a single commit stores a matching snapshot for
	 * isLocaleChange.
	 */
	public static void writeLocaleConfig(Context context) {
		Configuration cfg = context.getResources().getConfiguration();
		String locale = cfg.locale.toString();
		int mcc = cfg.mcc;
		int mnc = cfg.mnc;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = sp.edit();
		
		e.putString("locale", locale);
		e.putInt("mcc", mcc);
		e.putInt("mnc", mnc);
		e.commit();
	}
	
	/**
	 * Returns the kernel boot time from the btime line of /proc/stat, in seconds since the epoch,
	 * or -1 when the file is missing, has no such line, or reading fails.
	 */
	public static long getBootTime() {
		// The ^ anchor requires btime at the start of a line; group 1 captures the digits, so
		// "btime 12345" yields 12345.
		Pattern btimePattern = Pattern.compile("^btime\\s+(\\d+)");

        File file = new File("/proc/stat");
        BufferedReader br;
        String readLine;
        long bootTime = -1;

        try {
            if (file.exists()) {
                br = new BufferedReader(new FileReader(file), 8192);
                // Scan /proc/stat for the "btime" line
                while ( (readLine = br.readLine()) != null) {
                 
                    Matcher m = btimePattern.matcher(readLine);
                    if (m.find()) {
                    	bootTime = Long.parseLong(m.group(1));
                    	// Stops at the first match, so later lines are never read.
                    	break;
                    }
                }
                br.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bootTime;
	}
	
	/**
	 * Returns field 22 of /proc/<pid>/stat, the process start time in clock ticks since boot, or
	 * -1 when the file is missing, its line does not match, or reading fails.
	 */
	public static long getProcessStartTime(int pid) {
		// Matches 38 space-separated groups: pid, process name, a one-letter uppercase state, then
		// 35 signed integers, so group numbers equal stat field numbers. Fields after the 38th are
		// allowed because find() does not need to reach the line end.
		Pattern processStatPattern = Pattern.compile("(-?\\d+)\\s(\\S+)\\s([A-Z])\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s" +
				"(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s" +
				"(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s" +
				"(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s" +
				"(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)\\s(-?\\d+)");
		File file = new File("/proc/" + pid+"/stat");
        BufferedReader br = null;
        String readLine;
        long startTime = -1;

        try {
            if (file.exists()) {
                br = new BufferedReader(new FileReader(file), 8192);
                while ( (readLine = br.readLine()) != null) {
                	Matcher m = processStatPattern.matcher(readLine);
                    // Field 22 of /proc/<pid>/stat is the process start time
                    if (m.find())
                    	startTime = Long.parseLong(m.group(22));
                    else {
                    	// A line that does not match ends the read with -1, closing the reader
                    	// first.
                    	br.close();
                    	return -1;
                    }
                }
                br.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return startTime;
	}
	
	/**
	 * Plain mounted storage is accepted, and read-only mounted storage only when write access is
	 * not required; when write access is required, a mounted card must still pass checkFsWritable
	 * and mounted_ro always gives false.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
        String state = Environment.getExternalStorageState();

        if ("mounted".equals(state)) {
            if (requireWriteAccess) {
                return checkFsWritable();
            } else {
                return true;
            }
        } else if (!requireWriteAccess && "mounted_ro".equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the TMP directory under the external storage root when absent and reports whether it
     * can be written; a failed mkdirs or an unwritable directory returns false, and the directory
     * is left in place afterward.
     */
    private static boolean checkFsWritable() {
        // Make sure a TMP directory exists on external storage and is writable.
        String directoryName = Environment.getExternalStorageDirectory().toString() + "/TMP";
        File directory = new File(directoryName);
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) {
                return false;
            }
        }
        if (!directory.canWrite()) {
        	Log.e("JobManager", "checkFsWritable: " + directoryName + " is not writable." );
            return false;
        }
        return true;
    }
}
