/*
 * Keeps one shared snapshot of storage capacity for the first two storage volumes and the data
 * partition, and pushes it to registered observers. The snapshot is rebuilt by updateMemoryStatus,
 * which runs whenever an observer is added and whenever a media broadcast arrives after
 * registerReceiver has been called. Getters only read the cached byte counts, so they return zeros
 * until the first refresh has run. Callers are expected to pair registerReceiver with
 * unregisterReceiver and registerObserver with unregisterObserver.
 */
package com.sec.android.app.controlpanel;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.secutil.Log;

import java.io.File;
import java.util.HashSet;

public class StorageInfo implements Observable {

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static StorageInfo instance = null;

	/**
	 * Byte counts filled in by updateMemoryStatus; a volume that is not mounted has both its total
	 * and its available count set to 0.
	 */
	long mTotalInternalSDCard;
	long mAvailInternalSDCard;

	long mTotalExternalSDCard;
	long mAvailExternalSDCard;

	long mTotalData;
	long mAvailData;

	long mTotalDBData;
	long mAvailDBData;

	String mInternalSdCardStatus;
	String mExternalSdCardStatus;

	/**
	 * A set, so registering the same observer twice keeps a single entry and notifies it once per
	 * refresh.
	 */
	HashSet<Observer> mObserver;
	private Context mContext;

	/**
	 * Any matching media event triggers a full refresh, whatever the action was, so the observers
	 * always receive the whole state rather than a delta.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateMemoryStatus();
		}
	};

	/**
	 * Holds a localized read-only label when either volume is mounted read-only; otherwise it is
	 * an empty string.
	 */
	String mReadOnly = "";

	/*
	 * method name : getInstance parameter : Context return : StorageInfo
	 * function : singleton
	 */
	public static StorageInfo getInstance(Context context) {
		if (instance == null) {
			// The context passed on the first call is kept; contexts passed on later calls are
			// ignored.
			instance = new StorageInfo(context);
		}
		return instance;
	}

	private StorageInfo(Context context) {

		mObserver = new HashSet<>();
		mContext = context;
	}

	/*
	 * method name : registerReceiver parameter : void return : void function :
	 * register receiver
	 */
	public void registerReceiver() {

		Log.secV("StorageInfo", "registerReceiver()");

		IntentFilter iFilter = new IntentFilter(
				Intent.ACTION_MEDIA_REMOVED);
		iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		iFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		iFilter.addAction(Intent.ACTION_MEDIA_NOFS);
		iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Media broadcasts carry a file-scheme data URI, and an IntentFilter with no data scheme
		// does not match intents that have data, so without this line none of the actions above
		// would be delivered.
		iFilter.addDataScheme(ContentResolver.SCHEME_FILE);

		mContext.registerReceiver(mReceiver, iFilter);
	}

	/*
	 * method name : unregisterReceiver parameter : void return : void function
	 * : unregister receiver
	 */
	public void unregisterReceiver() {

		Log.secV("StorageInfo", "unregisterReceiver()");

		// Android throws IllegalArgumentException if the receiver is not currently registered, so
		// this must follow a matching registerReceiver call.
		mContext.unregisterReceiver(mReceiver);
	}

	/*
	 * method name : getTotalSizeOfInternalSdCard parameter : void return : long
	 * function : return the total capacity of internal sd card
	 */
	public long getTotalSizeOfInternalSdCard() {
		return mTotalInternalSDCard;
	}

	/*
	 * method name : getUsedSizeOfInternalSdCard parameter : void return : long
	 * function : return the capacity of internal sd card that is being used
	 */
	public long getUsedSizeOfInternalSdCard() {
		// Total minus available; for example a total of 8,000,000,000 and 3,000,000,000 available
		// gives 5,000,000,000 used. An unmounted volume gives 0.
		return mTotalInternalSDCard - mAvailInternalSDCard;

	}

	/*
	 * method name : getTotalSizeOfExternalSdCard parameter : void return : long
	 * function : return the total capacity of external sd card
	 */
	public long getTotalSizeOfExternalSdCard() {
		return mTotalExternalSDCard;
	}

	/*
	 * method name : getUsedSizeOfExternalSdCard parameter : void return : long
	 * function : return the capacity of external sd card that is being used
	 */
	public long getUsedSizeOfExternalSdCard() {
		return mTotalExternalSDCard - mAvailExternalSDCard;

	}

	/*
	 * method name : getTotalSizeOfData parameter : void return : long function
	 * : return the total capacity of data storage
	 */
	public long getTotalSizeOfData() {
		return mTotalData;
	}

	/*
	 * method name : getAvailableSizeOfData parameter : void return : long
	 * function : return the capacity of data storage that available to use
	 */
	public long getAvailableSizeOfData() {
		return mAvailData;
	}

	/*
	 * method name : getUsedSizeOfData parameter : void return : long function :
	 * return the capacity of data storage that is being used
	 */
	public long getUsedSizeOfData() {
		return mTotalData - mAvailData;
	}

	/*
	 * method name : getTotalSizeOfDBData parameter : void return : long
	 * function : return the total capacity of database
	 */
	public long getTotalSizeOfDBData() {
		return mTotalDBData;
	}

	/*
	 * method name : getUsedSizeOfDBData parameter : void return : long function
	 * : return the capacity of database that is being used
	 */
	public long getUsedSizeOfDBData() {
		return mTotalDBData - mAvailDBData;
	}

	/*
	 * Refreshes the capacities of the internal and external sd cards and the
	 * data partition, then notifies all observers.
	 */
	private void updateMemoryStatus() {

		// Index 0 of the volume list is treated as the internal card and index 1, when present, as
		// the external card.
		StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
		StorageVolume[] storageVolumes = sm.getVolumeList();
		String internalState = sm.getVolumeState(storageVolumes[0].getPath());
		String externalState = null;

		if (storageVolumes.length > 1) {
			externalState = sm.getVolumeState(storageVolumes[1].getPath());
		}

		// Cleared on each pass so the label only reflects the current refresh.
		mReadOnly = "";

		// A read-only volume is readable, so it is measured below as a mounted one.
		if (internalState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			mInternalSdCardStatus = internalState = Environment.MEDIA_MOUNTED;
			mReadOnly = mContext.getString(R.string.read_only);
		}

		if (externalState != null
				&& externalState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			mExternalSdCardStatus = externalState = Environment.MEDIA_MOUNTED;
			mReadOnly = mContext.getString(R.string.read_only);
		}

		if (internalState.equals(Environment.MEDIA_MOUNTED)) {

			try {
				StatFs fs = new StatFs(storageVolumes[0].getPath());

				// The block size and block counts are widened into long locals before they are
				// multiplied, so the products do not overflow int; for example 4096-byte blocks
				// times 2,000,000 blocks gives 8,192,000,000 bytes.
				long blockSize = fs.getBlockSize();
				long blockCount = fs.getBlockCount();
				long availCount = fs.getAvailableBlocks();

				mTotalInternalSDCard = blockCount * blockSize;
				mAvailInternalSDCard = availCount * blockSize;
			} catch (IllegalArgumentException e) {
				// When StatFs rejects the path, the volume counts as removed, with no bytes.
				mInternalSdCardStatus = Environment.MEDIA_REMOVED;
				mTotalInternalSDCard = 0;
				mAvailInternalSDCard = 0;
			}
		} else {
			mInternalSdCardStatus = Environment.MEDIA_UNMOUNTED;
			mTotalInternalSDCard = 0;
			mAvailInternalSDCard = 0;
		}

		// The null check covers devices that report only one volume, which then always take the
		// unmounted branch.
		if (externalState != null
				&& externalState.equals(Environment.MEDIA_MOUNTED)) {

			try {
				StatFs fs = new StatFs(storageVolumes[1].getPath());

				long blockSize = fs.getBlockSize();
				long blockCount = fs.getBlockCount();
				long availCount = fs.getAvailableBlocks();

				mTotalExternalSDCard = blockCount * blockSize;
				mAvailExternalSDCard = availCount * blockSize;
			} catch (IllegalArgumentException e) {
				mExternalSdCardStatus = Environment.MEDIA_REMOVED;
				mTotalExternalSDCard = 0;
				mAvailExternalSDCard = 0;
			}

		} else {
			mExternalSdCardStatus = Environment.MEDIA_UNMOUNTED;
			mTotalExternalSDCard = 0;
			mAvailExternalSDCard = 0;
		}

		// The data partition is measured on every refresh with no mount check, and its sizes come
		// from the same block arithmetic.
		File data = Environment.getDataDirectory();
		StatFs fs = new StatFs(data.getPath());
		long blockSize = fs.getBlockSize();
		long blockCount = fs.getBlockCount();
		long availCount = fs.getAvailableBlocks();
		mTotalData = blockCount * blockSize;
		mAvailData = availCount * blockSize;

		// Observers are notified only after every field has been updated, so each one sees a
		// complete snapshot.
		for (Observer o : mObserver) {
			o.update(this);
		}
	}

	/*
	 * method name : registerObserver parameter : Observer o return : void
	 * function : register Observer
	 */
	public void registerObserver(Observer o) {

		if (mObserver.size() == 0) {

		}

		mObserver.add(o);

		// Refreshing right away hands the new observer current values and also notifies every
		// observer already registered.
		updateMemoryStatus();

	}

	/*
	 * method name : unregisterObserver parameter : Observer o return : void
	 * function : unregister Observer
	 */
	public void unregisterObserver(Observer o) {

		// Removing an observer that was never registered has no effect.
		mObserver.remove(o);

		if (mObserver.size() == 0) {

		}
	}
}
