/*
 * Calls ControlPanelRemoteService through its bound IBinder, by raw transaction codes and parcels
 * as a client in another app would. Running apps from the seeded device are counted. A warning
 * level and message then report an app whose process used much CPU between two calls, or nothing
 * while the listed apps are idle.
 */
package com.sec.android.app.controlpanel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.sec.android.app.controlpanel.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelRemoteServiceTest {
	/**
	 * The interface token every call writes first. The service checks it before reading arguments.
	 */
	private static final String DESCRIPTOR = "com.sec.android.app.controlpanel.service.ITaskManagerService";

	private IBinder bind() {
		return Robolectric.buildService(ControlPanelRemoteService.class).create().get()
				.onBind(new Intent("com.sec.android.app.controlpanel.service.REMOTE_SERVICE"));
	}

	/** Calls a method by its code as a client in another app does; returns the reply after the header. */
	private static Parcel call(IBinder binder, int index) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken(DESCRIPTOR);
		// Codes count up from FIRST_CALL_TRANSACTION in method order, so index 0 is the first
		// method.
		assertTrue(binder.transact(IBinder.FIRST_CALL_TRANSACTION + index, data, reply, 0));
		// Rewinding is needed before reading. readException throws if the service replied with an
		// exception, and otherwise leaves the position after the header.
		reply.setDataPosition(0);
		reply.readException();
		return reply;
	}

	@Test
	public void countsRunningAppsAndWarnsOfTheirCpuUse() throws Exception {
		Device.seed(Device.load());
		IBinder binder = bind();
		// Three of the seeded apps are running.
		assertEquals(3, call(binder, 0).readInt());

		// Calls 1 and 2 bracket 600 ms of busy work in this process. After them, call 3 counts one
		// warned app, call 4 gives its level and call 5 names it.
		call(binder, 1);
		long end = System.currentTimeMillis() + 600;
		while (System.currentTimeMillis() < end) {
			// busy: the Notes app runs in this process
		}
		call(binder, 2);
		assertEquals(1, call(binder, 3).readInt());
		assertEquals("level2", call(binder, 4).readString());
		String message = call(binder, 5).readString();
		assertTrue(message, message.startsWith("A program (Notes"));
		assertTrue(message, message.endsWith(") is using much battery power."));
	}

	@Test
	public void givesNoWarningWhileTheListedAppsAreIdle() throws Exception {
		// The only running app has a task in the parent process, which stays idle while this test
		// sleeps.
		Device.App idle = new Device.App("com.example.idle", "Idle").run("task", Device.PARENT,
				ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		Device.seed(Arrays.asList(idle));
		IBinder binder = bind();
		assertEquals(1, call(binder, 0).readInt());
		call(binder, 1);
		Thread.sleep(300);
		call(binder, 2);
		assertEquals(0, call(binder, 3).readInt());
		// With nothing warned the level is an empty string rather than null.
		assertEquals("", call(binder, 4).readString());
	}
}
