/*
 * While running, the service logs battery and CPU samples to two files on /sdcard, named with the
 * minute it started. onCreate registers a receiver for the RUN broadcast, sets the first alarm and
 * posts a notification, then opens both files. Each alarm broadcast takes a partial wake lock and
 * posts UPDATE_CURRENT. The handler then writes one sample, sets the next alarm and releases the
 * lock. onDestroy closes the files and cancels the receiver, alarm, queued message, wake lock and
 * notification.
 */
package com.sec.android.app.controlpanel.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.Time;
import android.util.Log;

import com.sec.android.app.controlpanel.BatteryInfo;
import com.sec.android.app.controlpanel.CpuInfo;
import com.sec.android.app.controlpanel.Observable;
import com.sec.android.app.controlpanel.Observer;
import com.sec.android.app.controlpanel.R;
import com.sec.android.app.controlpanel.activity.JobManagerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Random;

public class BatteryMonitorService extends Service {

	private NotificationManager mNM;
	private BatteryInfo mBatteryInfo;
	private CpuInfo mCpuInfo;
	private FileOutputStream fosBatt;
	private FileOutputStream fosCpu;
	/**
	 * Sequence number written into both files, so a battery line can be matched with its CPU
	 * block. It is static, so it keeps counting across service instances in one process.
	 */
	private static int seq = 0;
	private AlarmManager mAlarmManager;
	private PowerManager mPowerManager;
	/**
	 * Held from the broadcast until the handler finishes the sample, so the CPU stays awake
	 * between the two.
	 */
	PowerManager.WakeLock mWakelock;
	/**
	 * The same PendingIntent is used for every rescheduled alarm and for the cancel in onDestroy.
	 */
	PendingIntent mRunMonitoringIntent;
	BroadcastReceiver mRunMonitoringReceiver;
	final Object mQueueLock = new Object();
	/**
	 * Time stamp set by startMonitoring; both file names and the notification text read it.
	 */
	private String mLoggingTime;

	private Observer mObserver = new Observer() {
		public void update(Observable obs) {
		}
	};

	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mBatteryInfo = BatteryInfo.getInstance(this);
		mCpuInfo = CpuInfo.getInstance(this);
		// Both registrations are undone in onDestroy with the same observer object.
		mBatteryInfo.registerObserver(mObserver);
		mCpuInfo.registerObserver(mObserver);

		// Call Batt Monitoring
		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		mPowerManager = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		mWakelock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"batt_mon");

		mRunMonitoringReceiver = new RunMonitoringReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sec.android.app.controlpanel.intent.RUN");
		registerReceiver(mRunMonitoringReceiver, filter);

		Intent runMonitoringIntent = new Intent(
				"com.sec.android.app.controlpanel.intent.RUN");
		// Only dynamically registered receivers, such as the one just registered, get this
		// broadcast.
		runMonitoringIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		mRunMonitoringIntent = PendingIntent.getBroadcast(this, 1,
				runMonitoringIntent, 0);

		// This must come before showNotification and openFile, because it sets mLoggingTime, which
		// both of them read.
		startMonitoring();
		showNotification();

		openFile();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		closeFile();

		mBatteryInfo.unregisterObserver(mObserver);
		mCpuInfo.unregisterObserver(mObserver);
		unregisterReceiver(mRunMonitoringReceiver);
		// Cancels the pending alarm so no sample fires after the service is gone, and drops a
		// sample still queued, releasing the wake lock taken for it.
		mAlarmManager.cancel(mRunMonitoringIntent);
		mHandler.removeMessages(UPDATE_CURRENT);
		while (mWakelock.isHeld())
			mWakelock.release();
		// Cancel the persistent notification.
		mNM.cancel(R.string.battery_monitor_service_started);

	}

	public class LocalBinder extends Binder {

	}

	@Override
	public IBinder onBind(Intent intent) {

		return mBinder;
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Show a notification while this service is running.
	 */
	private void showNotification() {

		// Use the same text for the ticker and the expanded notification
		StringBuilder sb = new StringBuilder();

		// The text is " File:" followed by the logging stamp, which is empty until startMonitoring
		// has run.
		sb.append(" File:").append(mLoggingTime);

		CharSequence text = sb;

		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.icon, text,
				System.currentTimeMillis());

		// The PendingIntent to launch our activity if the user selects this
		// notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, JobManagerActivity.class), 0);

		// Set the info for the views that show in the notification panel.
		notification
				.setLatestEventInfo(this,
						getText(R.string.battery_monitor_service_label), text,
						contentIntent);

		// Send the notification.
		// We use a string resource id because it is a unique number. We use
		// it later to cancel.
		mNM.notify(R.string.battery_monitor_service_started, notification);
	}

	/**
	 * Builds a 12-digit stamp of year, month, day, hour and minute, each part after the year
	 * padded to two digits. Calendar months start at 0, so month index 2 becomes "03".
	 */
	private String getCurTime() {

		Calendar cal = Calendar.getInstance();

		String month, day, hour, min;

		DecimalFormat df = new DecimalFormat("00");

		month = df.format(cal.get(Calendar.MONTH) + 1);
		day = df.format(cal.get(Calendar.DAY_OF_MONTH));
		hour = df.format(cal.get(Calendar.HOUR_OF_DAY));
		min = df.format(cal.get(Calendar.MINUTE));

		StringBuilder sb = new StringBuilder();
		sb.append(cal.get(Calendar.YEAR));
		sb.append(month);
		sb.append(day);
		sb.append(hour);
		sb.append(min);

		return sb.toString();
	}

	// Start Monitoring
	private void startMonitoring() {
		// The first sample runs 3 s after start, and RTC_WAKEUP fires even while the device
		// sleeps.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ 3000, mRunMonitoringIntent);

		mLoggingTime = getCurTime();

	}

	private void openFile() {

		// Opening without append empties an existing file of the same name, so two starts in one
		// minute share a file.
		File f1 = new File("/sdcard/Batt_" + mLoggingTime + ".txt");
		if (!f1.exists())
			try {
				f1.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		// If createNewFile failed, the stream constructor reports the same problem through
		// FileNotFoundException.
		try {
			fosBatt = new FileOutputStream(f1);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			// Nothing could be logged: the service stops, and onDestroy takes its notification.
			stopSelf();
		}

		File f2 = new File("/sdcard/Cpu_" + mLoggingTime + ".txt");
		if (!f2.exists())
			try {
				f2.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		try {
			fosCpu = new FileOutputStream(f2);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			stopSelf();
		}

	}

	private void closeFile() {
		// A stream is null when its file could not be opened.
		try {
			if (fosBatt != null)
				fosBatt.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if (fosCpu != null)
				fosCpu.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void doMonitoring() {

		mPowerManager.isScreenOn();
		
		Log.i("BatteryMonitor", "Monitor Batt Level:"+mBatteryInfo.getLevel() + "ScreenOn:" + mPowerManager.isScreenOn() );

		// This refreshes the CPU figures before getCpuUsagePrint reads them below.
		mCpuInfo.update();

		Time now = new Time();
		now.setToNow();

		// Battery Info
		StringBuilder sb = new StringBuilder();

		// The line format is hour:minute:second,seq,screenOn,level,voltage. Time fields are not
		// padded, so 09:05:07 is written as 9:5:7.
		sb.append(now.hour).append(":").append(now.minute).append(":")
				.append(now.second).append(",").append(seq).append(",")
				.append(mPowerManager.isScreenOn()).append(",")
				.append(mBatteryInfo.getLevel()).append(",")
				.append(mBatteryInfo.getVoltage()).append("\n");

		try {
			fosBatt.write(sb.toString().getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// CPU Info
		StringBuilder sb2 = new StringBuilder();

		// Each CPU block has a "SEQ:n stamp" header, the getCpuUsagePrint(5) text and a blank
		// line.
		sb2.append("SEQ:").append(seq).append(" ").append(getCurTime())
				.append("\n").append(mCpuInfo.getCpuUsagePrint(5)).append("\n")
				.append("\n");

		try {
			fosCpu.write(sb2.toString().getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The counter advances even when a write failed, so the numbers stay in step across both
		// files.
		seq++;

	}

	/**
	 * Each RUN broadcast acquires the wake lock once, and the handler releases it after the
	 * sample.
	 */
	private class RunMonitoringReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.sec.android.app.controlpanel.intent.RUN".equals(action)) {
				synchronized (mQueueLock) {

					Log.v("BatteryMonitor", "Running a monitoring");
					mWakelock.acquire();
					Message msg = mHandler.obtainMessage(UPDATE_CURRENT);
					mHandler.sendMessage(msg);
				}
			}

		}
	}

	static private final int UPDATE_CURRENT = 1;

	// Runs a monitoring step and schedules the next one.
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_CURRENT:
				doMonitoring();
				Random rnd = new Random();
				// The next sample runs 30 to 35 s later; for example, nextInt returning 1200 gives
				// 31.2 s.
				mAlarmManager.set(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + 30000 + rnd.nextInt(5000),
						mRunMonitoringIntent);

				// The lock is released only after the next alarm is set, so the device stays awake
				// from sampling to scheduling.
				mWakelock.release();
				break;
			}
		}
	};

}
