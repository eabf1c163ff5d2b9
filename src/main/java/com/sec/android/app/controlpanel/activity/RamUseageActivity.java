/*
 * Shows how much RAM is in use and offers a button that asks PackageInfo to kill apps. While the
 * activity is resumed, mMemoryObserver is registered with the shared MemoryInfo instance. Each
 * MemoryInfo update redraws the text and the percentage bar. The button's click handler calls
 * PackageInfo.killAll and keeps the button disabled for one second.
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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sec.android.app.controlpanel.MemoryInfo;
import com.sec.android.app.controlpanel.Observable;
import com.sec.android.app.controlpanel.Observer;
import com.sec.android.app.controlpanel.PackageInfo;
import com.sec.android.app.controlpanel.R;

public class RamUseageActivity extends Activity {
	private final boolean DBG = false;
	private final String TAG = RamUseageActivity.class.getSimpleName();
	/**
	 * True when the system property ro.debuggable is 1; a missing property reads as 0, which gives
	 * false.
	 */
	static final boolean DEBUGGABLE = (SystemProperties.getInt("ro.debuggable", 0)==1);
	
	TextView mMemoryAvailable;
	ProgressBar mMemGraph;
	
	Button mClearButton;
	TextView mClearText;
    int level=0; 
   
	
	PackageInfo mPkgInfo;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ramuseage);
        
        mPkgInfo = PackageInfo.getInstance(getApplication());
        
        mMemoryAvailable = (TextView) this.findViewById(R.id.memory_available_text);
        mMemGraph = (ProgressBar) this.findViewById(R.id.mem_percentage);
        
        mClearText = (TextView) this.findViewById(R.id.clear_memory_description_label);
        mClearButton = (Button) this.findViewById(R.id.clear_button);
        
        mClearButton.setEnabled(true);
        
        mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled until the delayed runnable below runs, so taps in the
				// next second do not call killAll again.
				mClearButton.setEnabled(false);
				mPkgInfo.killAll(2);
				mClearText.setText(getResources().getText(R.string.clear_memory_description));
				// The Handler is created on the click's thread, which is the main thread, so the
				// re-enable runs on the UI thread 1000 ms later.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mClearButton.setEnabled(true);
					}
				}, 1000);
			}
        });
        
    }
    
    @Override
    protected void onResume() {
    	// The observer is registered before refresh is requested, so an update that the refresh
    	// sends can reach it.
    	MemoryInfo.getInstance(getApplication()).registerObserver(mMemoryObserver);
		MemoryInfo.getInstance(getApplication()).refresh();
    	
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
		// Unregistering here means the views receive updates only while the activity is in the
		// foreground.
		MemoryInfo.getInstance(getApplication()).unregisterObserver(mMemoryObserver);
    	
    	super.onPause();
    }
    
	@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			return super.onCreateOptionsMenu(menu);
		}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	final int menuId = item.getItemId();
     
		if(menuId == InstalledAppsListActivity.HOWTO)
        { 
            // Posting the start defers it until this menu callback has returned; the call then
            // always falls through to super.
            Handler h = new Handler(); 
            h.post(new Runnable(){ 
                public void run(){ 
                	Intent intent = new Intent(RamUseageActivity.this, SettingsActivity.class);
                	
                	
                	startActivity(intent);
                } 
            });            
        }
    	
    	return super.onOptionsItemSelected(item);
	}
    
    private Observer mMemoryObserver = new Observer() {
		@Override
		public void update(Observable observable) {
			if (observable instanceof MemoryInfo) {
				MemoryInfo memoryInfo = (MemoryInfo)observable;
				long availMem = memoryInfo.getAvailMem();
				long totalMem = memoryInfo.getTotalMemory();
				// Used memory is total minus available. For example, 2048 MB total and 512 MB
				// available gives 1536 MB used.
				long usedMem = totalMem - availMem;
				mMemoryAvailable.setText(Formatter.formatFileSize(getApplication(), usedMem) + "/" + Formatter.formatFileSize(getApplication(), totalMem));	
				// The bar takes an integer percentage: with the numbers above, 1536*100/2048 = 75.
				// The product is taken in long before the cast.
				mMemGraph.setProgress((int) (usedMem * 100 / totalMem));
			}
		}
	};
	
    
}
