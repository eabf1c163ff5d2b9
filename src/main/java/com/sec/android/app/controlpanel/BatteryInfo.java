/*
 * Keeps one shared BatteryInfo that listens for battery-changed broadcasts only while at least one
 * observer is registered. On each broadcast it copies the plug type, level, health, status and
 * voltage extras into fields and then calls update on every observer. The first registerObserver
 * registers the receiver and removing the last observer unregisters it; a non-null mIntentFilter
 * marks the receiver as registered.
 */
package com.sec.android.app.controlpanel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.HashSet;

public class BatteryInfo implements Observable {

	private Context mContext;
	private int mPlugType;
	private int mLevel;
	private int mHealth;
	private int mStatus;
	private int mVoltage;

	private static BatteryInfo instance = null;
	HashSet<Observer> mObserver = new HashSet<Observer>();

	/**
	 * The first call's context is kept for the life of the process; later calls return the same
	 * instance and ignore their argument.
	 */
	public static BatteryInfo getInstance(Context context) {
		if (instance == null)
			instance = new BatteryInfo(context);
		return instance;
	}

	private BatteryInfo(Context context) {
		mContext = context;
	}

	private IntentFilter mIntentFilter;

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// Missing extras fall back to 0, or to the UNKNOWN constants for health and
				// status.
				mPlugType = intent.getIntExtra("plugged", 0);
				mLevel = intent.getIntExtra("level", 0);
				mHealth = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN);
				mStatus = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
				mVoltage = intent.getIntExtra("voltage", 0);
				
				// Observers are notified after every field is stored, so update() sees this
				// broadcast's values.
				for (Observer o : mObserver) {
					o.update(BatteryInfo.this);
				}
				
			}
		}
	};

	private void registerReceiver() {
		// The null check means repeated calls register the receiver only once.
		if (mIntentFilter == null) {
			mIntentFilter = new IntentFilter();
			mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			
			mContext.registerReceiver(mIntentReceiver, mIntentFilter);
		}
	}

	private void unregisterReceiver() {
		if (mIntentFilter != null) {
			mContext.unregisterReceiver(mIntentReceiver);
			mIntentFilter = null;
		}
	}

	public int getLevel() {
		return mLevel;
	}

	public int getVoltage() {
		return mVoltage;
	}

	public void registerObserver(Observer o) {
		// The receiver is started before the first observer is added; adding an observer already
		// in the set changes nothing.
		if (mObserver.size() == 0) {
			registerReceiver();
		}
		mObserver.add(o);
	}

	public void unregisterObserver(Observer o) {
		if (mObserver.size() == 0)
			return;
		// Removing an observer that is not in the set leaves the size unchanged, so the receiver
		// stays registered.
		mObserver.remove(o);
		if (mObserver.size() == 0)
			unregisterReceiver();
	}

	public void refresh() {
		for (Observer o : mObserver) {
			o.update(this);
		}
	}

}
