/*
 * Lists the running apps and lets the user kill one app or all killable apps, sort the list, or
 * open an app's system details screen. Every change to the list goes through mHandler as a
 * message, so the steps run one at a time, in the order they were queued. Lifecycle callbacks
 * queue those messages, and so does mObserver, which turns CpuInfo, MemoryInfo and PackageInfo
 * notifications into messages while the activity is resumed. LoadPackageResource loads icons and
 * labels in the background from a copy of the list and queues a list redraw after each item.
 */
package com.sec.android.app.controlpanel.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.app.controlpanel.CpuInfo;
import com.sec.android.app.controlpanel.MemoryInfo;
import com.sec.android.app.controlpanel.Observable;
import com.sec.android.app.controlpanel.Observer;
import com.sec.android.app.controlpanel.PackageInfo;
import com.sec.android.app.controlpanel.PackageInfoItem;
import com.sec.android.app.controlpanel.R;
import com.sec.android.app.controlpanel.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RunningAppsListActivity extends ListActivity {
	private final boolean DBG = false;
	private final String TAG = RunningAppsListActivity.class.getSimpleName();
	
	/**
	 * Message codes handled by mHandler; senders queue them rather than touching the adapter
	 * directly.
	 */
	private static final int MSG_KILL_RUNNING_APPLICATION = 1;
	private static final int MSG_UPDATE_RUNNING_APPLICATION = 2;
	private static final int MSG_UPDATE_LIST = 3;
	private static final int MSG_REQUEST_APP_RES = 4;
	private static final int MSG_LOCALE_CHANGED = 5;
	private static final int MSG_KILL_ALL_RUNNING_APPLICATION = 6;
	private static final int MSG_REMOVE_AS_ZERO_MEMORY = 7;
	
	private static final int MENU_SORT_OPTION_ID = 11;
	
	private static final int DIALOG_SORT_OPTION_ID = 1;
	private static final int DIALOG_PACKAGE_OPTION_ID = 4;
	
	private PackageInfo mPkgInfo;
	private MemoryInfo mMemoryInfo;
	private CpuInfo mCpuInfo;
	
	private RunningAppsPackageInfoAdapter mPackageInfoAdapter;
	
	private TextView mStatus1;
	private TextView mStatus2;
	private Button mKillAll;
	
	/** Called when the activity is first created. */
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.running_app);
		
		mPkgInfo = PackageInfo.getInstance(getApplication());
		mMemoryInfo = MemoryInfo.getInstance(getApplication());
		mCpuInfo = CpuInfo.getInstance(getApplication());
		
		mStatus1 = (TextView) findViewById(R.id.help);
		// This waiting text stays until the first MSG_UPDATE_LIST calls updateStatus.
		mStatus1.setText(R.string.summary_running_apps_title_wait);
		mStatus2 = (TextView) findViewById(R.id.status);
		mStatus2.setVisibility(View.GONE);
		mKillAll = (Button) findViewById(R.id.kill_all);
		mKillAll.setVisibility(View.VISIBLE);
		mKillAll.setOnClickListener(mOnClickListenerKillAll);
		// Kill-all starts disabled; updateKillAllBtn enables it once the list holds an app that
		// can be killed.
		mKillAll.setEnabled(false);
		
		mPackageInfoAdapter = new RunningAppsPackageInfoAdapter(this);
		mPackageInfoAdapter.setOnClickListener(mOnListButtonItemClickListener);
		mPackageInfoAdapter.setOnTouchListener(mOnListButtonItemTouchListener);
		
		ListView lv = (ListView)findViewById(android.R.id.list);
        // With items unable to take focus, a tap on a row reaches mOnListItemClickListener rather
        // than stopping at a focusable child.
        lv.setItemsCanFocus(false);
		lv.setAdapter(mPackageInfoAdapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
		lv.setOnItemClickListener(mOnListItemClickListener);
		lv.setOnItemLongClickListener(mOnListItemLongClickListener);
	}

	@Override
	protected void onStart() {
		// Sent before onResume queues its messages, so a locale change has already reloaded names
		// and cleared the cache before MSG_REQUEST_APP_RES loads resources.
		mHandler.sendEmptyMessage(MSG_LOCALE_CHANGED);
		
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// These three are processed in order: fetch the running list, sort and display it, then
		// load icons and labels for it.
		mHandler.sendEmptyMessage(MSG_UPDATE_RUNNING_APPLICATION);
		mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
		mHandler.sendEmptyMessage(MSG_REQUEST_APP_RES);
		
		
		
		// All three sources are observed only between onResume and onPause; onPause unregisters
		// each of them.
		mCpuInfo.registerObserver(mObserver);
		mMemoryInfo.registerObserver(mObserver);
		mPkgInfo.registerObserver(mObserver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		mCpuInfo.unregisterObserver(mObserver);
		mMemoryInfo.unregisterObserver(mObserver);
		mPkgInfo.unregisterObserver(mObserver);
	}

	private void updateStatus() {
		// The status line formats the adapter's current row count into the summary string.
		mStatus1.setText(String.format(getResources().getString(R.string.summary_running_apps_title), mPackageInfoAdapter.getCount()));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SORT_OPTION_ID, Menu.NONE, R.string.sort).setIcon(R.drawable.ic_menu_sort_by_size);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The sort entry is enabled exactly when kill-all is, which means there is at least one
		// app that can be killed.
		menu.findItem(MENU_SORT_OPTION_ID).setVisible(true).setEnabled(mKillAll.isEnabled());
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	final int menuId = item.getItemId();
    	 
		if(menuId == MENU_SORT_OPTION_ID)
        {
        	showDialog(DIALOG_SORT_OPTION_ID);
        }
		else if(menuId == InstalledAppsListActivity.HOWTO) 
        { 
            Handler h = new Handler(); 
            h.post(new Runnable(){ 
                public void run(){ 
                	Intent intent = new Intent(RunningAppsListActivity.this, SettingsActivity.class);
                	
                	
                	startActivity(intent);
                } 
            });            
        }
    	
    	return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		AlertDialog ad = null;
		
		// The preselected entry is the adapter's sort order at the moment the dialog is built.
		int checkedItem = mPackageInfoAdapter.getSortOrder();
    	switch (id) {
		case DIALOG_SORT_OPTION_ID:
	    	ad = new AlertDialog.Builder(this)
	    	.setTitle(R.string.select_sort_method)
	    	.setSingleChoiceItems(R.array.sort_method, checkedItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The chosen index in R.array.sort_method becomes the sort order;
					// MSG_UPDATE_LIST then re-sorts and redraws.
					mPackageInfoAdapter.setSortOrder(which);
					mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
					
					dialog.dismiss();
				}
			})
	    	.create();
	    	break;
	    	
		case DIALOG_PACKAGE_OPTION_ID:
			// The caller must put the row index under "position" in args; the item is looked up
			// once, when the dialog is built.
			final int position = args.getInt("position");
			final PackageInfoItem packageInfoItem = (PackageInfoItem) mPackageInfoAdapter.getItem(position);
			ad = new AlertDialog.Builder(this)
			.setTitle(packageInfoItem.getAppName())
			.setItems(R.array.action_method, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Here which is an index into R.array.action_method: 0 launches the app and 2
					// opens its details screen. Any other index does nothing in this handler.
					switch (which) {
					case 0:// Launch this application
						Intent intent = packageInfoItem.getIntent();
						intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
						
				        startActivity(intent);
						break;
					case 2:// Open the application details
						// The package name goes in twice, as the package URI and as the "pkg"
						// extra.
						Intent i = new Intent(
							Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.fromParts("package", packageInfoItem.getPackageName(), null));
						i.putExtra("pkg", packageInfoItem.getPackageName());

						startActivity(i);
						break;
					}
				}
			})
			.create();
			break;
    	}
    	
    	return ad;
	}
	
	private void updateKillAllBtn(List<PackageInfoItem> list) {
		if (mPkgInfo.isThereAppCanBeKilled(list)) {
			mKillAll.setEnabled(true);
		} else {
			mKillAll.setEnabled(false);
		}
	}
	
	private AdapterView.OnItemClickListener mOnListItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// A plain tap on a row opens the system's application details screen for that row's
			// package.
			PackageInfoItem packageInfoItem = (PackageInfoItem) mPackageInfoAdapter.getItem(position);
			
			Intent i = new Intent(
				Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", packageInfoItem.getPackageName(), null));
			i.putExtra("pkg", packageInfoItem.getPackageName());

			startActivity(i);
		}
	};

	private AdapterView.OnItemLongClickListener mOnListItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Returning false leaves the long click unconsumed.
			return false;
		}
	}; 

	private View.OnClickListener mOnListButtonItemClickListener = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};
	
	private View.OnTouchListener mOnListButtonItemTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// The view's tag must be the row's Integer position; a missing tag would fail when
			// unboxed.
			int position = (Integer) v.getTag();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mPackageInfoAdapter.setButtonPressed(true);
				break;
			case MotionEvent.ACTION_UP:
				mPackageInfoAdapter.setButtonPressed(false);
				
				// Any kill still pending is dropped, so two releases within 200 ms kill only the
				// app of the second row.
				mHandler.removeMessages(MSG_KILL_RUNNING_APPLICATION);
				// The list may have shrunk since the row was drawn, so the position is checked
				// before scheduling. The row's item goes with the message, since an update within
				// the delay can re-sort or shrink the list.
				if (mPackageInfoAdapter.getCount() > position ) // Kill the application after a 200ms delay
					mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_KILL_RUNNING_APPLICATION, mPackageInfoAdapter.getItem(position)), 200);				
				break;
			case MotionEvent.ACTION_CANCEL:
				mPackageInfoAdapter.setButtonPressed(false);
				v.setPressed(false);
				break;
			}
			
			// Returning false leaves the touch unconsumed, so the button's own pressed and click
			// handling still runs.
			return false;
		}
	};
	
	private View.OnClickListener mOnClickListenerKillAll = new View.OnClickListener() {
		public void onClick(View v) {
			mHandler.sendEmptyMessage(MSG_KILL_ALL_RUNNING_APPLICATION);
			
		}
	};
	
	/**
	 * Holds the one loader currently running; each MSG_REQUEST_APP_RES cancels it and replaces it.
	 */
	private LoadPackageResource loadPackageResource;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REQUEST_APP_RES:
				// Cancelling the previous loader keeps only one background pass working on the
				// list at a time.
				if (loadPackageResource != null)
					loadPackageResource.cancel(true);
				
				// The loader gets a copy, so kills and setList calls on the main thread do not
				// change the list while it iterates.
				List<PackageInfoItem> cloneObject = new ArrayList<PackageInfoItem>();
				cloneObject.addAll(mPackageInfoAdapter.getBaseAppList());
				loadPackageResource = new LoadPackageResource(cloneObject);
				loadPackageResource.execute();
				break;
				
			case MSG_UPDATE_LIST:
				mPackageInfoAdapter.sort();
				mPackageInfoAdapter.notifyDataSetChanged();

				// MemoryInfo is told which packages to watch, and kill-all is re-enabled or
				// disabled from the same list.
				mMemoryInfo.updateObservedPackageList(mPackageInfoAdapter.getBaseAppList());
				updateKillAllBtn(mPackageInfoAdapter.getBaseAppList());
				
				updateStatus();
				break;
			case MSG_KILL_RUNNING_APPLICATION:
				// The item of the released row, wherever it stands in the list now.
				PackageInfoItem packageInfoItem = (PackageInfoItem) msg.obj;
				// The row is removed at once so it disappears before the running list is fetched
				// again.
				mPackageInfoAdapter.getBaseAppList().remove(packageInfoItem);
				mPackageInfoAdapter.notifyDataSetChanged();
				
				Log.v(TAG, "Kill runningApplication! " + packageInfoItem.getPackageName());
				mPkgInfo.killPackage(packageInfoItem.getPackageName());
				// After the kill, the running list is fetched again, redrawn, and its resources
				// reloaded, in that order.
				mHandler.sendEmptyMessage(MSG_UPDATE_RUNNING_APPLICATION);
				mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
				mHandler.sendEmptyMessage(MSG_REQUEST_APP_RES);
				break;
			case MSG_KILL_ALL_RUNNING_APPLICATION:
				List<PackageInfoItem> list = mPackageInfoAdapter.getBaseAppList();
				
				// Killed items are collected first and removed after the loop, because removing
				// from list inside the for-each loop would throw ConcurrentModificationException.
				Set<PackageInfoItem> removeTarget = new HashSet<PackageInfoItem>();
				
				for (PackageInfoItem item : list) {
					if (item.isCanKilled()) {
						Log.v(TAG, "Kill runningApplication! " + item.getPackageName());
						
						mPkgInfo.killPackage(item.getPackageName());
						removeTarget.add(item);
					}
				}
				
				Iterator<PackageInfoItem> iterator = removeTarget.iterator();
				while (iterator.hasNext()) {
					PackageInfoItem item = iterator.next();
					
					list.remove(item);
				}
				
				mPackageInfoAdapter.setList(list);
				mPackageInfoAdapter.notifyDataSetChanged();
				
				mHandler.sendEmptyMessage(MSG_UPDATE_RUNNING_APPLICATION);
				mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
				mHandler.sendEmptyMessage(MSG_REQUEST_APP_RES);
				Toast.makeText(RunningAppsListActivity.this, getText(R.string.kill_all_notification), Toast.LENGTH_SHORT).show();
				
				break;
			case MSG_UPDATE_RUNNING_APPLICATION:
				// The adapter takes PackageInfo's current running list; rows are redrawn only when
				// a later MSG_UPDATE_LIST arrives.
				mPackageInfoAdapter.setList(mPkgInfo.getRunningAppPackageList());
				break;
			case MSG_LOCALE_CHANGED:
				// On a locale change, app names are reloaded and the cache cleared; onPostExecute
				// saves the cache again once loading ends.
				if (Utils.isLocaleChange(RunningAppsListActivity.this)) {
					mPkgInfo.reloadAppName();
					mPkgInfo.clearCache();
				}
				break;
			case MSG_REMOVE_AS_ZERO_MEMORY:
				// At most one zero-memory item is removed per message. The break leaves before the
				// iterator would see the list it was changed behind. For example, with usages 30,
				// 0, 0, only the first zero is removed.
				Iterator<PackageInfoItem> i = mPackageInfoAdapter.getBaseAppList().iterator();
				while (i.hasNext()) {
					PackageInfoItem item = i.next();
					if (item.getMemUsage() == 0) {
						Log.v(TAG, "remove item(memory size zero) : " + item.getPackageName());
						mPackageInfoAdapter.getBaseAppList().remove(item);
						break;
					}
				}
				break;
			}
		}
	};
	
	public class LoadPackageResource extends AsyncTask<Void, Void, Void> {
		/**
		 * This list is the copy made in MSG_REQUEST_APP_RES, never the adapter's own list.
		 */
		List<PackageInfoItem> list;
		boolean running = true;
		
		public LoadPackageResource(List<PackageInfoItem> list) {
			this.list = list;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Log.v(TAG, Thread.currentThread().getName() + " start");
			for (PackageInfoItem item : list) {
				// The loop stops at the next item once the task is cancelled: onCancelled, which
				// clears running, runs only after this method returns.
				if (!running || isCancelled())
					break;
				// The icon and label are stored on the item, which is the same object the
				// adapter's rows hold.
				mPkgInfo.loadIcon(item);
				mPkgInfo.loadLabel(item);
				
				// Each published step queues MSG_UPDATE_LIST on the main thread, so 20 items give
				// 20 redraws plus one at the end.
				publishProgress();
			}
			Log.v(TAG, Thread.currentThread().getName() + " end");
			return null;
		}
		
		@Override
		protected void onCancelled() {
			Log.v(TAG, Thread.currentThread().getName() + " canceled");
			running = false;
			super.onCancelled();
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
		}
		@Override
		protected void onPostExecute(Void result) {
			// A final redraw, then on a locale change the cache built by this pass is saved and
			// the locale config written.
			mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
			if (Utils.isLocaleChange(RunningAppsListActivity.this)) {
				mPkgInfo.saveCache();
				Utils.writeLocaleConfig(RunningAppsListActivity.this);
			}
			super.onPostExecute(result);
		}
	}
	
	private Observer mObserver = new Observer() {
		@Override
		public void update(Observable observable) {
			if (observable instanceof CpuInfo) {
				CpuInfo cpuInfo = (CpuInfo) observable;
				
				List<PackageInfoItem> appInfos = mPackageInfoAdapter.getBaseAppList();
				if (appInfos != null) {
					for (PackageInfoItem item : appInfos) {
						// CPU usage is looked up by each item's process id and stored on the item
						// before the redraw.
						float cpuUsage = cpuInfo.getCpuUsage(item.getPid());
						item.setCpuUsage(cpuUsage);
					}
				}
				
				mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
			} else if (observable instanceof MemoryInfo) {
				// The zero-memory removal is queued ahead of the redraw, so the redraw already
				// leaves that row out.
				mHandler.sendEmptyMessage(MSG_REMOVE_AS_ZERO_MEMORY);
				mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
			} else if (observable instanceof PackageInfo) {
				// A package change redraws the list and reloads resources but does not fetch the
				// running list again.
				mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
				mHandler.sendEmptyMessage(MSG_REQUEST_APP_RES);
			}
		}
	};
}
