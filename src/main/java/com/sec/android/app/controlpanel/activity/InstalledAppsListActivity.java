/*
 * Lists installed apps with their size and install location, and lets the user sort them, open the
 * system details screen for one, or start its uninstall. The data comes from the shared
 * PackageInfo singleton and is shown through InstalledAppsPackageInfoAdapter. Lifecycle callbacks
 * and observers post messages to mHandler, which runs them on the main thread in a fixed order:
 * set the list, sort it, then start a LoadPackageResource task that fills in icon, label and size
 * off the main thread. A StorageInfo observer keeps the status line showing used and total
 * internal storage.
 */
package com.sec.android.app.controlpanel.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.app.controlpanel.Observable;
import com.sec.android.app.controlpanel.Observer;
import com.sec.android.app.controlpanel.PackageInfo;
import com.sec.android.app.controlpanel.PackageInfoItem;
import com.sec.android.app.controlpanel.R;
import com.sec.android.app.controlpanel.StorageInfo;
import com.sec.android.app.controlpanel.Utils;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppsListActivity extends ListActivity {
	private final boolean DBG = false;
	private final String TAG = "InstalledAppsListActivity";

	/**
	 * Holds the latest background load so it can be cancelled in onPause or before a new one
	 * replaces it, keeping at most one load started by this activity in flight.
	 */
	private LoadPackageResource loadPackageResource;
	private PackageInfo mPkgInfo;
	private InstalledAppsPackageInfoAdapter mPackageInfoAdapter;
	/**
	 * Kept so onActivityResult can read the "pkg" extra of the last details request, since the
	 * result data passed back is not used.
	 */
	private Intent intent;
	private TextView mHelp;
	private TextView mStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.package_list);

		mHelp = (TextView) findViewById(R.id.help);
		mHelp.setText(R.string.pkg_size_help);
		mStatus = (TextView) findViewById(R.id.status);

		mPkgInfo = PackageInfo.getInstance(getApplication());
		mPackageInfoAdapter = new InstalledAppsPackageInfoAdapter(this);
		mPackageInfoAdapter.setOnClickListener(mOnListButtonItemClickListener);
		mPackageInfoAdapter.setOnTouchListener(mOnListButtonItemTouchListener);

		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(mPackageInfoAdapter);
		lv.setOnItemClickListener(onItemClickListener);

		// Passing the scroll state lets the adapter skip list refreshes while the list is moving.
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mPackageInfoAdapter.setScrollState(scrollState);
			}
		});
	}

	@Override
	protected void onStart() {
		// The message is queued, so the locale check and cache load run after onStart returns and
		// before the list is set up in onResume's messages.
		mHandler.sendEmptyMessage(MSG_UPDATE_LOCALE_CONFIG);
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// These three messages are handled in send order on the main thread, so the list is in
		// place before it is sorted and before the background task copies it.
		mHandler.sendEmptyMessage(MSG_SET_APP_DATA_LIST);
		mHandler.sendEmptyMessage(MSG_SORT_APP_LIST);
		mHandler.sendEmptyMessage(MSG_LOAD_PACKAGE_RESOURCE);
		// Observers are registered only between onResume and onPause, so data changes reach this
		// screen only while it is in the foreground.
		mPkgInfo.registerObserver(mAppInfoObserver);
		StorageInfo.getInstance(getApplication()).registerObserver(mStorageInfoObserver);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (loadPackageResource != null) {
			// Cancelling keeps onPostExecute from running, so no resort or cache write happens
			// after the screen is paused.
			loadPackageResource.cancel(true);
		}

		mPkgInfo.unregisterObserver(mAppInfoObserver);
		StorageInfo.getInstance(getApplication()).unregisterObserver(mStorageInfoObserver);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mPkgInfo.saveCache();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SORT, 0, R.string.sort).setIcon(R.drawable.ic_menu_sort_by_size);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Sorting is offered only when the list has at least one app.
		menu.findItem(SORT).setVisible(true).setEnabled(mPackageInfoAdapter.getCount() > 0);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == SORT) {
			// Id 1 maps to the sort dialog built in onCreateDialog.
			showDialog(1);
		} else if (id == HOWTO) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(InstalledAppsListActivity.this, SettingsActivity.class);
					startActivity(intent);
				}
			});
		}

		return super.onOptionsItemSelected(item);
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			PackageInfoItem packageInfoItem = (PackageInfoItem) mPackageInfoAdapter.getItem(position);
			packageInfoItem.setSizeComputed(false);
			// Opens the system application details screen for the tapped package; the name is also
			// stored as an extra so it can be read back when the screen returns.
			intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts(
					"package", packageInfoItem.getPackageName(), null));
			intent.putExtra("pkg", packageInfoItem.getPackageName());
			startActivityForResult(intent, 0);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			// Reads the package from the stored request intent; if no row was tapped since
			// creation, nothing is refreshed.
			if (intent != null && intent.getStringExtra("pkg") != null) {
				mPkgInfo.updateInstalledPackageList(intent.getStringExtra("pkg"));
			}
			break;
		}
	}

	private View.OnClickListener mOnListButtonItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	private View.OnTouchListener mOnListButtonItemTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The adapter tags each delete button with its row position; this unboxing fails if a
			// view without that tag gets this listener.
			int position = (Integer) v.getTag();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// While pressed, the adapter suppresses notifyDataSetChanged so the row under the
				// finger is not rebuilt mid-press.
				mPackageInfoAdapter.setButtonPressed(true);
				break;
			case MotionEvent.ACTION_UP: {
				mPackageInfoAdapter.setButtonPressed(false);
				PackageInfoItem appInfo = (PackageInfoItem) mPackageInfoAdapter.getItem(position);
				Uri packageURI = Uri.parse("package:" + appInfo.getPackageName());
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				// The uninstall screen runs in a new task that does not appear in the recent apps
				// list.
				uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(uninstallIntent);
			}
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_CANCEL:
				mPackageInfoAdapter.setButtonPressed(false);
				v.setPressed(false);
				break;
			}

			// Returning false leaves the button's own touch handling, such as its pressed state,
			// to continue.
			return false;
		}
	};

	/**
	 * Message codes for mHandler; the activity and the background task communicate only through
	 * these.
	 */
	private static final int MSG_SET_APP_DATA_LIST = 1;
	private static final int MSG_SORT_APP_LIST = 2;
	private static final int MSG_LOAD_PACKAGE_RESOURCE = 3;
	private static final int MSG_UPDATE_LOCALE_CONFIG = 4;

	/**
	 * Created on the main thread, so every case below runs there, including the work requested
	 * from LoadPackageResource callbacks.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SET_APP_DATA_LIST:
				mPackageInfoAdapter.setList(mPkgInfo.getInstallAppPackageList());
				break;
			case MSG_SORT_APP_LIST:
				mPackageInfoAdapter.sort();
				mPackageInfoAdapter.notifyDataSetChanged();
				break;
			case MSG_LOAD_PACKAGE_RESOURCE:
				if (loadPackageResource != null)
					loadPackageResource.cancel(true);
				// The background task walks a copy, so sorting the adapter's list in place on the
				// main thread does not change the order or size of what it iterates.
				List<PackageInfoItem> cloneObject = new ArrayList<PackageInfoItem>();
				cloneObject.addAll(mPackageInfoAdapter.getBaseAppList());
				loadPackageResource = new LoadPackageResource(cloneObject);
				loadPackageResource.execute();
				break;
			case MSG_UPDATE_LOCALE_CONFIG: {
				// On a locale change app names are reloaded and the stale cache dropped; otherwise
				// the saved cache is loaded.
				if (Utils.isLocaleChange(InstalledAppsListActivity.this)) {
					mPkgInfo.reloadAppName();
					mPkgInfo.clearCache();
				} else {
					mPkgInfo.loadCache();
				}
			}
				break;

			default:
				break;
			}
		}
	};

	private Observer mAppInfoObserver = new Observer() {

		@Override
		public void update(Observable o) {
			// Any PackageInfo change reruns the same set, sort and load sequence as onResume.
			if (o instanceof PackageInfo) {
				mHandler.sendEmptyMessage(MSG_SET_APP_DATA_LIST);
				mHandler.sendEmptyMessage(MSG_SORT_APP_LIST);
				mHandler.sendEmptyMessage(MSG_LOAD_PACKAGE_RESOURCE);
			}
		}

	};

	/**
	 * Loads icon, label and size for each item of its list in the background and asks for a resort
	 * now and then so new sizes show up while loading continues.
	 */
	public class LoadPackageResource extends AsyncTask<Void, Void, Void> {
		List<PackageInfoItem> list;
		/**
		 * Checked before each item so the loop can stop early once set to false.
		 */
		boolean running = true;

		public LoadPackageResource(List<PackageInfoItem> list) {
			this.list = list;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.v(TAG, Thread.currentThread().getName() + " start");

			// Sums load time across items; once the sum exceeds 500 ms a progress update is sent
			// and the sum resets. With 200 ms per item the sum is 200, 400, 600, so the check at
			// the start of item four fires and resets it.
			long minCheck = 0;
			for (PackageInfoItem item : list) {
				long temp = System.currentTimeMillis();
				if (running == false) {
					break;
				}
				mPkgInfo.loadIcon(item);
				mPkgInfo.loadLabel(item);
				mPkgInfo.loadSize(item);

				if (minCheck > 500) {
					minCheck = 0;
					publishProgress();
				}

				minCheck += (System.currentTimeMillis() - temp); // icon, label and size loading time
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
			// Each progress update resorts the list so sizes loaded so far are reflected.
			mHandler.sendEmptyMessage(MSG_SORT_APP_LIST);
		}

		@Override
		protected void onPostExecute(Void result) {
			mHandler.sendEmptyMessage(MSG_SORT_APP_LIST);

			// After a full run under a new locale, the freshly loaded labels are cached and the
			// locale config recorded.
			if (Utils.isLocaleChange(InstalledAppsListActivity.this)) {
				mPkgInfo.saveCache();
				Utils.writeLocaleConfig(InstalledAppsListActivity.this);
			}

			super.onPostExecute(result);
		}

	}

	private Observer mStorageInfoObserver = new Observer() {

		@Override
		public void update(Observable o) {
			if (o instanceof StorageInfo) {
				StorageInfo storageInfo = (StorageInfo) o;
				long availData = storageInfo.getAvailableSizeOfData();
				long totalData = storageInfo.getTotalSizeOfData();

				// For example 8 GB total and 3 GB available gives 5 GB used, shown as used/total.
				long usedData = totalData - availData;

				mStatus.setText(getText(R.string.used_internal_memory) + ": "
						+ Formatter.formatFileSize(getApplication(), usedData) + "/"
						+ Formatter.formatFileSize(getApplication(), totalData));
			}
		}
	};

	/**
	 * Menu item ids and dialog ids; the sort dialog uses the literal id 1.
	 */
	static final int SORT = 11;
	static final int HOWTO = 13;
	static final int LOADING = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Spinner dialog; cancelling it closes the activity.
		case LOADING: {
			ProgressDialog dlg = new ProgressDialog(this);

			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setMessage(getText(R.string.loading));
			dlg.setIndeterminate(true);

			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			return dlg;
		}
		case 1: {

			// The saved sort index preselects the choice, so the array's order must match the
			// adapter's indices: 0 size, 1 name, 2 install time.
			int sortMenu = mPackageInfoAdapter.getSortOrder();
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.select_sort_method)
					.setSingleChoiceItems(R.array.install_app_list_sort_method, sortMenu, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Persists the choice to preferences, then resorts through the
							// handler.
							mPackageInfoAdapter.setSortOrder(which);
							mHandler.sendEmptyMessage(MSG_SORT_APP_LIST);
							dialog.dismiss();
						}
					}).create();
			return dialog;
		}
		}

		// Unknown dialog ids yield no dialog.
		return null;
	}

}
