/*
 * Host stand-in (Robolectric shadow): android.os.Process.readProcLines is native, and Robolectric
 * leaves it empty. This reads the named fields of the given /proc file of this machine.
 */
package com.sec.android.app.controlpanel.host;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Process.class)
public class ShadowProcLines extends ShadowProcess {
	@Implementation
	protected static void readProcLines(String path, String[] reqFields, long[] outSizes) {
		try {
			for (String line : Files.readAllLines(Paths.get(path))) {
				for (int i = 0; i < reqFields.length; i++) {
					if (line.startsWith(reqFields[i]))
						outSizes[i] = Long.parseLong(line.substring(reqFields[i].length()).trim().split("\\s+")[0]);
				}
			}
		} catch (IOException e) {
		}
	}
}
