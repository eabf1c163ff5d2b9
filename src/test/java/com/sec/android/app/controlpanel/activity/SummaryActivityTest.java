/*
 * Checks the summary screen's storage figures against StatFs: for the data directory, for the
 * volume at Device.STORAGE and, when two volumes are mounted read-only, for the second volume as
 * well. It also checks the first volume's label, icon and percentage. The extra storage rows and
 * the monitoring controls must be hidden.
 */
package com.sec.android.app.controlpanel.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sec.android.app.controlpanel.R;
import com.sec.android.app.controlpanel.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SummaryActivityTest {
	/**
	 * Builds the used/total text the screen is expected to show. For example, 1000 blocks of 4096
	 * bytes with 250 available give 3,072,000 used of 4,096,000 bytes, and each figure goes
	 * through Formatter.formatFileSize.
	 */
	private static String usedOfTotal(SummaryActivity activity, StatFs fs) {
		long total = fs.getBlockCountLong() * fs.getBlockSizeLong();
		long used = total - fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
		return Formatter.formatFileSize(activity, used) + "/" + Formatter.formatFileSize(activity, total);
	}

	@Test
	public void showsDataAndTheFirstVolumeAndHidesMonitoringOnOtherBuilds() {
		Device.seed(Device.load());
		SummaryActivity activity = Robolectric.buildActivity(SummaryActivity.class).setup().get();
		StatFs data = new StatFs(Environment.getDataDirectory().getPath());
		StatFs volume = new StatFs(Device.STORAGE);
		assertEquals(usedOfTotal(activity, data), ((TextView) activity.findViewById(R.id.storage_data_text)).getText().toString());
		assertEquals(usedOfTotal(activity, volume),
				((TextView) activity.findViewById(R.id.storage_internal_sdcard_text)).getText().toString());
		// The percentage is taken from block counts alone, as used blocks*100/total blocks, so 750
		// used of 1000 gives 75.
		long volumeTotal = volume.getBlockCountLong();
		assertEquals((volumeTotal - volume.getAvailableBlocksLong()) * 100 / volumeTotal,
				((ProgressBar) activity.findViewById(R.id.internal_sdcard_percentage)).getProgress());
		assertEquals("SD card", ((TextView) activity.findViewById(R.id.storage_internal_sdcard_label)).getText().toString());
		assertEquals(R.drawable.external_sd_card_icon,
				shadowOf(((android.widget.ImageView) activity.findViewById(R.id.internal_sdcard_image)).getDrawable())
						.getCreatedFromResId());
		// These rows and the monitoring views must all be GONE in this setup.
		for (int hidden : new int[] { R.id.layout_dbdata, R.id.storage_dbdata_label, R.id.layout_external_sdcard,
				R.id.storage_external_sdcard_label, R.id.monitoring_text, R.id.monitoring_TextView,
				R.id.start_monitoring, R.id.stop_monitoring })
			assertEquals(View.GONE, activity.findViewById(hidden).getVisibility());
	}

	@Test
	public void readOnlyVolumesAreMeasuredAsMounted() {
		Device.seed(Device.load());
		File external = new File(Device.STORAGE, "external");
		external.mkdirs();
		// Registers 1000 blocks, with 250 free and 250 available, for the external path, so StatFs
		// on it reports fixed figures.
		ShadowStatFs.registerStats(external.getPath(), 1000, 250, 250);
		StorageManager sm = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
		// Replaces the volume list with two volumes, both in MEDIA_MOUNTED_READ_ONLY. Each must
		// still be measured, the first into the internal row and the second into the external row.
		shadowOf(sm).resetStorageVolumeList();
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("internal", new File(Device.STORAGE), "Internal storage",
				UserHandle.SYSTEM, Environment.MEDIA_MOUNTED_READ_ONLY).build());
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("external", external, "SD card", UserHandle.SYSTEM,
				Environment.MEDIA_MOUNTED_READ_ONLY).build());
		SummaryActivity activity = Robolectric.buildActivity(SummaryActivity.class).setup().get();
		assertEquals(usedOfTotal(activity, new StatFs(Device.STORAGE)),
				((TextView) activity.findViewById(R.id.storage_internal_sdcard_text)).getText().toString());
		assertEquals(usedOfTotal(activity, new StatFs(external.getPath())),
				((TextView) activity.findViewById(R.id.storage_external_sdcard_text)).getText().toString());
	}
}
