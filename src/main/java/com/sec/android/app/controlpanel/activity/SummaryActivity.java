/*
 * Shows used and total space for the data, DB data, internal SD card and external SD card
 * partitions, as text and progress bars, refreshed by a StorageInfo observer. onCreate inflates
 * the layout and calls init, which hides the DB data and external SD card rows and relabels the
 * internal SD card row with the external SD card label and icon. onResume registers the receiver
 * and observer and onPause removes them, so storage updates reach the views only while the
 * activity is in the foreground. On debuggable builds two buttons start or stop
 * BatteryMonitorService. On other builds those controls are hidden.
 */
package com.sec.android.app.controlpanel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.app.controlpanel.BatteryInfo;
import com.sec.android.app.controlpanel.Observable;
import com.sec.android.app.controlpanel.Observer;
import com.sec.android.app.controlpanel.R;
import com.sec.android.app.controlpanel.StorageInfo;
import com.sec.android.app.controlpanel.Utils;
import com.sec.android.app.controlpanel.service.BatteryMonitorService;

/**
 * This is a SummaryActivity class, which shows storage sizes (data and
 * SD card). On debuggable builds it is also used to start or stop
 * monitoring battery status.
 */
public class SummaryActivity extends Activity {

    /** True on debuggable builds, otherwise false */
    static final boolean DEBUGGABLE = SystemProperties.getInt("ro.debuggable", 0) == 1;

    /** To show data partition size */
    TextView mData;

    /** To show DB data partition size */
    TextView mDBData;

    /** To show internal SDcard size */
    TextView mInternalSdCard;

    /** To show external SDcard size */
    TextView mExternalSdCard;

    /** To show progress of data size */
    ProgressBar mDataProg;

    /** To show progress of DB data size */
    ProgressBar mDBDataProg;

    /** To show progress of internal SDcard size */
    ProgressBar mInternalSdProg;

    /** To show progress of external SDcard size */
    ProgressBar mExternalSdProg;

    /**
     * Called by StorageInfo with the changed Observable; any Observable that is not a StorageInfo
     * is ignored. Each call recomputes all four percentages and rewrites every text and progress
     * view, including rows that init hid.
     */
    private Observer mStorageObserver = new Observer() {
        @Override
        public void update(Observable o) {
            if (o instanceof StorageInfo) {
                StorageInfo s = (StorageInfo) o;
                long internalSDCardUsed = s.getUsedSizeOfInternalSdCard();
                long internalSDCardTotal = s.getTotalSizeOfInternalSdCard();
                int internalSDCardPercentage;
                // A zero total would make the long division below throw ArithmeticException, so
                // the bar shows 0 instead.
                if (internalSDCardTotal == 0) {
                    internalSDCardPercentage = 0;
                } else {
                    // Multiplying by 100L before dividing keeps the math in long and avoids losing
                    // the fraction early; integer division then truncates, e.g. used 999 of total
                    // 1000 gives 99900 / 1000 = 99, and used 750 of 1000 gives 75.
                    internalSDCardPercentage = (int) (internalSDCardUsed * 100L / internalSDCardTotal);
                }
                long externalSDCardUsed = s.getUsedSizeOfExternalSdCard();
                long externalSDCardTotal = s.getTotalSizeOfExternalSdCard();
                int externalSDCardPercentage;
                if (externalSDCardTotal == 0) {
                    externalSDCardPercentage = 0;
                } else {
                    externalSDCardPercentage = (int) (externalSDCardUsed * 100L / externalSDCardTotal);
                }
                long dataUsed = s.getUsedSizeOfData();
                long dataTotal = s.getTotalSizeOfData();
                int dataPercentage;
                if (dataTotal == 0) {
                    dataPercentage = 0;
                } else {
                    dataPercentage = (int) (dataUsed * 100L / dataTotal);
                }
                long dbDataUsed = s.getUsedSizeOfDBData();
                long dbDataTotal = s.getTotalSizeOfDBData();
                int dbDataPercentage;
                if (dbDataTotal == 0) {
                    dbDataPercentage = 0;
                } else {
                    dbDataPercentage = (int) (dbDataUsed * 100L / dbDataTotal);
                }
                // Each label reads as "used/total", with both sizes passed through
                // Formatter.formatFileSize using the application context.
                mInternalSdCard.setText(Formatter.formatFileSize(getApplication(), internalSDCardUsed) + "/"
                        + Formatter.formatFileSize(getApplication(), internalSDCardTotal));
                mExternalSdCard.setText(Formatter.formatFileSize(getApplication(), externalSDCardUsed) + "/"
                        + Formatter.formatFileSize(getApplication(), externalSDCardTotal));
                mInternalSdProg.setProgress(internalSDCardPercentage);
                mExternalSdProg.setProgress(externalSDCardPercentage);
                mData.setText(Formatter.formatFileSize(getApplication(), dataUsed) + "/"
                        + Formatter.formatFileSize(getApplication(), dataTotal));
                mDBData.setText(Formatter.formatFileSize(getApplication(), dbDataUsed) + "/"
                        + Formatter.formatFileSize(getApplication(), dbDataTotal));
                mDataProg.setProgress(dataPercentage);
                mDBDataProg.setProgress(dbDataPercentage);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; requesting them afterwards
        // makes Android throw an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.summary);
        // init must run after setContentView because its findViewById calls need the inflated
        // layout. It also assigns the view fields the storage observer writes to, and that
        // observer is registered later in onResume.
        init();
        Button startMonitoring = (Button) findViewById(R.id.start_monitoring);
        Button stopMonitoring = (Button) findViewById(R.id.stop_monitoring);

        // DEBUGGABLE is read once from the ro.debuggable system property when the class loads, so
        // the choice of branch is fixed for the process.
        if (DEBUGGABLE) {
            startMonitoring.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The service is started only when Utils.hasStorage(true) returns true.
                    // Otherwise a short toast is shown and nothing is started.
                    if (Utils.hasStorage(true)) {
                        startService(new Intent(SummaryActivity.this, BatteryMonitorService.class));
                    } else {
                        Toast.makeText(SummaryActivity.this, R.string.summary_monitoring_sdcard_check, Toast.LENGTH_SHORT)
                                .show();
                    }

                }
            });

            stopMonitoring.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Stopping follows the same storage check as starting, so when the check fails
                    // the service is left running and only the toast appears.
                    if (Utils.hasStorage(true)) {
                        stopService(new Intent(SummaryActivity.this, BatteryMonitorService.class));
                    } else {
                        Toast.makeText(SummaryActivity.this, R.string.summary_monitoring_sdcard_check, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
        } else {
            // Hides both monitoring labels and both buttons, so non-debuggable builds show no
            // battery monitoring controls.
            findViewById(R.id.monitoring_text).setVisibility(View.GONE);
            findViewById(R.id.monitoring_TextView).setVisibility(View.GONE);
            startMonitoring.setVisibility(View.GONE);
            stopMonitoring.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // StorageInfo is fetched through getInstance on each call. The receiver and observer
        // registered here are paired with the unregister calls in onPause.
        StorageInfo.getInstance(getApplication()).registerReceiver();
        StorageInfo.getInstance(getApplication()).registerObserver(mStorageObserver);
        // Battery information is refreshed on every resume, independently of the storage observer.
        BatteryInfo.getInstance(getApplication()).refresh();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Unregistering here stops storage callbacks from updating views while the activity is
        // paused.
        StorageInfo.getInstance(getApplication()).unregisterReceiver();
        StorageInfo.getInstance(getApplication()).unregisterObserver(mStorageObserver);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No items are added here, so the menu holds only what the superclass supplies.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the item whose id equals Menu.FIRST + 12 opens SettingsActivity. Posting to a new
        // Handler, created on the calling thread, delays startActivity until after this callback
        // returns.
        if (item.getItemId() == Menu.FIRST + 12) {
            new Handler().post(new Runnable() {
                public void run() {
                    Intent intent = new Intent(SummaryActivity.this, SettingsActivity.class);
                    SummaryActivity.this.startActivity(intent);
                }
            });
        }
        // The superclass result is returned in every case, including after scheduling the settings
        // screen.
        return super.onOptionsItemSelected(item);
    }

    private void init() {

        // The DB data label and its row are hidden, although the observer still writes values into
        // them.
        TextView dbdata_textview = (TextView) findViewById(R.id.storage_dbdata_label);
        dbdata_textview.setVisibility(View.GONE);
        LinearLayout dbdata_layout = (LinearLayout) findViewById(R.id.layout_dbdata);
        dbdata_layout.setVisibility(View.GONE);

        // The external SD card label and its row are hidden as well, so only the data row and the
        // relabeled internal row remain visible.
        TextView externalSD_textview = (TextView) findViewById(R.id.storage_external_sdcard_label);
        externalSD_textview.setVisibility(View.GONE);
        LinearLayout externalSD_layout = (LinearLayout) findViewById(R.id.layout_external_sdcard);
        externalSD_layout.setVisibility(View.GONE);

        // The internal SD card row gets the external SD card label and icon, but it still shows
        // the internal SD card sizes that the observer writes to mInternalSdCard.
        TextView textview = (TextView) findViewById(R.id.storage_internal_sdcard_label);
        textview.setText(R.string.storage_external_sdcard_label);
        ImageView imageview = (ImageView) findViewById(R.id.internal_sdcard_image);
        imageview.setImageResource(R.drawable.external_sd_card_icon);

        // These fields are assigned once here and later written by mStorageObserver on each
        // storage update.
        mData = (TextView) findViewById(R.id.storage_data_text);
        mDBData = (TextView) findViewById(R.id.storage_dbdata_text);
        mInternalSdCard = (TextView) findViewById(R.id.storage_internal_sdcard_text);
        mExternalSdCard = (TextView) findViewById(R.id.storage_external_sdcard_text);

        mDataProg = (ProgressBar) findViewById(R.id.data_percentage);
        mDBDataProg = (ProgressBar) findViewById(R.id.dbdata_percentage);
        mInternalSdProg = (ProgressBar) findViewById(R.id.internal_sdcard_percentage);
        mExternalSdProg = (ProgressBar) findViewById(R.id.external_sdcard_percentage);

    }

}
