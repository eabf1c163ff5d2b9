/*
 * Lists installed apps that have not been used within a chosen period, lets the user open an app's
 * details or uninstall it, and keeps a repeating alarm that notifies about unused apps. onResume
 * and PackageInfo change notifications post MSG_GET_LIST, MSG_REFRESH_LIST and MSG_LOAD_RESOURCE
 * to mHandler in that order. GET_LIST filters the installed list against last-used times read from
 * a content provider, REFRESH re-reads those times, sorts and updates the count, and LOAD_RESOURCE
 * loads icons, labels and sizes on a background task. The unused period, notification period, test
 * mode and next notifying time are stored as preferences through static helpers, so code outside
 * this activity can also use them. Changing the notification period or the test mode reschedules
 * the alarm that broadcasts to PackageIntentReceiver.
 */
package com.sec.android.app.controlpanel.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.secutil.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.app.controlpanel.Observable;
import com.sec.android.app.controlpanel.Observer;
import com.sec.android.app.controlpanel.PackageInfo;
import com.sec.android.app.controlpanel.PackageInfoItem;
import com.sec.android.app.controlpanel.PackageInfoItemFactory;
import com.sec.android.app.controlpanel.PackageIntentReceiver;
import com.sec.android.app.controlpanel.R;
import com.sec.android.app.controlpanel.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class UnusedAppsListActivity extends ListActivity {
	private TextView mStatus1;
	private TextView mStatus2;
	/**
	 * Read by onActivityResult for its "pkg" extra when the details screen returns.
	 */
	private Intent intent;
	private PackageInfo mPkgInfo;
	/**
	 * Full installed list from the latest MSG_GET_LIST, before filtering by the unused period.
	 */
	private List<PackageInfoItem> mAllPackageInfoItem = null;
	private Button mListByButton;
	private UnusedAppsPackageInfoAdapter mPackageInfoAdapter;
	/**
	 * Labels indexed 0 to 3, matching the stored unused-period index; built in onCreate from the
	 * test mode stored at that moment, and again when the test-mode dialog changes it.
	 */
	private CharSequence[] csUnusedPeriod;
	/**
	 * Labels indexed 0 to 3, matching the stored notification-period index, where 0 means no
	 * notification.
	 */
	private CharSequence[] csNotificationPeriod;

	/**
	 * Evaluated once when the class loads; it decides whether the options menu offers the
	 * test-mode entry.
	 */
	public final static boolean DEBUGGABLE = (SystemProperties.getInt("ro.debuggable", 0) == 1);
	// Last used time of each package, keyed by package name
	private HashMap<String, Long> lastusedOverPeriodList;

	/**
	 * Wires the list, its adapter and the row-button listeners, reads the last-used map if it is
	 * not already held, and builds the period labels; the list itself is filled later by the
	 * messages that onResume posts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.secV("UnusedAppsListActivity", "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unused_app);

		mStatus1 = (TextView) findViewById(R.id.help);
		mStatus2 = (TextView) findViewById(R.id.status);
		// Only mStatus1 shows text, through updateStatus; this second status view stays hidden.
		mStatus2.setVisibility(View.GONE);

		mPkgInfo = PackageInfo.getInstance(getApplication());
		mPackageInfoAdapter = new UnusedAppsPackageInfoAdapter(this);
		// Per-row button events go to the adapter's rows; the touch listener is the one that
		// starts an uninstall.
		mPackageInfoAdapter.setOnClickListener(mOnListButtonItemClickListener);
		mPackageInfoAdapter.setOnTouchListener(mOnListButtonItemTouchListener);

		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(mPackageInfoAdapter);
		lv.setOnItemClickListener(onItemClickListener);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.secV("UnusedAppsListActivity", "onScrollStateChanged() " + scrollState);
				mPackageInfoAdapter.setScrollState(scrollState);
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
		// The map is null only before the first read and after onDestroy. MSG_GET_LIST reads it
		// again before it filters; if the provider gives no cursor the result is still null and
		// filtering falls back to install times.
		if (lastusedOverPeriodList == null) {
			lastusedOverPeriodList = readLastUsedOverPeriodList(getApplicationContext());
		}
		mListByButton = (Button)findViewById(R.id.unusedapp_listby_button); 
		// Framework boolean resource
		if(getResources().getBoolean(17891391)==false) {
			View view = findViewById(R.id.unusedapp_listby_button_layout);
			view.setVisibility(View.GONE);
			mListByButton.setVisibility(View.GONE);

		} else {
			mListByButton.setVisibility(View.VISIBLE);
		}
		// The button starts disabled whether or not it is visible; its click shows dialog id 1.
		mListByButton.setEnabled(false);
		mListByButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UnusedAppsListActivity.this.showDialog(1);
			}
		});
		// Entry i is the label for stored unused-period index i, so the dialog's checked item
		// lines up with getUnusedPeriod.
		csUnusedPeriod = new CharSequence[] { getPeriodString(this, 0),
				getPeriodString(this, 1), getPeriodString(this, 2),
				getPeriodString(this, 3) };
		csNotificationPeriod = new CharSequence[] 
				{ getString(R.string.sort_none), getString(R.string.weekly),
				getString(R.string.every2weeks), getString(R.string.monthly) };
	}

	/**
	 * Returns the versionCode of the context provider package, or -1 when that package is not
	 * installed; readLastUsedOverPeriodList uses it to pick the URI and column names.
	 */
	public static int getVersionOfContextProviders(Context context) {
		int version = -1;

		try {
			PackageManager pm = context.getPackageManager();
			android.content.pm.PackageInfo pInfo = pm.getPackageInfo("com.samsung.android.providers.context", PackageManager.GET_META_DATA);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.secD("UnusedAppsListActivity", "[SW] Could not find ContextProvider");
		}
		return version;
	}

	/**
	 * May return null when the provider could not be queried or before the first read; the log
	 * line records which.
	 */
	public HashMap<String, Long> returnLastUsedOverPeriodList() {
		Log.e("UnusedAppsListActivity", "lastusedOverPeriodList : " + (lastusedOverPeriodList == null));
		return lastusedOverPeriodList;
	}

	/**
	 * Builds a map from package name to last-used time in milliseconds. Provider version 2 or
	 * later uses the profile URI with columns "id" and "latest_time" as date text; older versions
	 * use "package_name" and "max_last_time" as a decimal millisecond string. Returns null when
	 * the query gives no cursor and an empty map when it has no rows; if a package appears in two
	 * rows, the later row wins.
	 */
	public static HashMap<String, Long> readLastUsedOverPeriodList(Context context) {
		HashMap<String, Long> lastusedOverPeriodList = new HashMap<String, Long>();

		Uri lastUsedOverPeriodUri = null;
		int version = getVersionOfContextProviders(context);

		Log.secD("UnusedAppsListActivity", "[SW] version is " + version);

		if (version >= 2)
			lastUsedOverPeriodUri = Uri.parse("content://com.samsung.android.providers.context.profile/app_used/log?last_access=recent&time_span=0001-00-00");
		else
			lastUsedOverPeriodUri = Uri.parse("content://com.samsung.android.providers.context/app_usage/uninstall/lastdate");

		Cursor lastusedOverPeriodCursor = null;
		if (lastUsedOverPeriodUri != null) 
			lastusedOverPeriodCursor = context.getContentResolver().query(lastUsedOverPeriodUri, null, null, null, null);
	
		// Null means no usage data at all, which removeOverPeriodPackage treats like a missing
		// record for every package, falling back to install times.
		if (lastusedOverPeriodCursor == null) {
			Log.secD("UnusedAppsListActivity", "[SW] lastusedOverPeriodCursor is null");
			return null;
		} else {
			Log.secD("UnusedAppsListActivity", "[SW] Success to get lastusedOverPeriodCursor");
		}
		int rowcount = lastusedOverPeriodCursor.getCount();
		Log.secD("UnusedAppsListActivity", "[SW] cursor rowcount() :" + rowcount);
		try {
			// moveToFirst is false on an empty cursor, so the loop is skipped and the empty map is
			// returned.
			if (lastusedOverPeriodCursor.moveToFirst()) {
				do {
					// Text that does not parse becomes 0, which is earlier than any criterion, so
					// that package always counts as unused.
					if (version >= 2)
						lastusedOverPeriodList.put(
								lastusedOverPeriodCursor.getString(lastusedOverPeriodCursor.getColumnIndex("id")),
								parseTextToLongTime(lastusedOverPeriodCursor.getString(lastusedOverPeriodCursor.getColumnIndex("latest_time"))));
					else
						lastusedOverPeriodList.put(
								lastusedOverPeriodCursor.getString(lastusedOverPeriodCursor.getColumnIndex("package_name")),
								Long.parseLong(
										lastusedOverPeriodCursor.getString(lastusedOverPeriodCursor.getColumnIndex("max_last_time"))));
					
					Log.e("UnusedAppsListActivity", "current package_name : " + lastusedOverPeriodCursor.getColumnIndex(version >= 2 ? "id" : "package_name"));
					Log.e("UnusedAppsListActivity", "current time : " +  lastusedOverPeriodCursor.getString(lastusedOverPeriodCursor.getColumnIndex(version >= 2 ? "latest_time" : "max_last_time")));
				} while (lastusedOverPeriodCursor.moveToNext());
			}
		} finally {
			// The finally block closes the cursor even when parsing throws, for example a
			// NumberFormatException from Long.parseLong; the exception still reaches the caller.
			lastusedOverPeriodCursor.close();
		} 
		return lastusedOverPeriodList;
	}

	/**
	 * @param text
	 *            date string .format : "yyyy-MM-dd HH:mm:ss.SSS"
	 * @return time in milliseconds, or 0 if the text can't be parsed
	 */
	public static long parseTextToLongTime(String text) {
		// A new formatter is made on each call, and the text is read in the device's default time
		// zone; the result is milliseconds since the epoch.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date date = null;
		try {
			date = simpleDateFormat.parse(text);

		} catch (ParseException pe) {
			Log.e("UnusedAppsListActivity", "can not parse latest time format : " + pe);

			// 0 signals unreadable text; callers get no separate error.
			return 0;
		}
		return date.getTime();
	}

	/**
	 * The locale message is posted here, so it is handled before the three messages onResume posts
	 * to the same handler, and the item cache is loaded or cleared before the list is built.
	 */
	@Override
	protected void onStart() {
		Log.secV("UnusedAppsListActivity", "onStart()");
		mHandler.sendEmptyMessage(MSG_LOCALE_CHANGE);
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.secV("UnusedAppsListActivity", "onResume()");
		super.onResume();
		// The order matters: GET_LIST sets the adapter's list, REFRESH sorts it and updates the
		// count, and LOAD_RESOURCE copies the adapter's base list, so it has to run after
		// GET_LIST.
		mHandler.sendEmptyMessage(MSG_GET_LIST);
		mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
		mHandler.sendEmptyMessage(MSG_LOAD_RESOURCE);
		// The observer is registered only while resumed and removed in onPause, so package changes
		// rebuild the list only while the screen is in front.
		mPkgInfo.registerObserver(mAppInfoObserver);
	}

	@Override
	protected void onPause() {
		Log.secV("UnusedAppsListActivity", "onPause()");
		super.onPause();
		// Stops the background loader so it does not keep loading resources while the activity is
		// paused.
		if (mLoadPackageResource != null)
			mLoadPackageResource.cancel(true);
		mPkgInfo.unregisterObserver(mAppInfoObserver);
	}

	@Override
	protected void onStop() {
		Log.secV("UnusedAppsListActivity", "onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Saves the item cache before teardown; MSG_LOCALE_CHANGE loads it again on the next start.
		mPkgInfo.saveCache();
		super.onDestroy();
		// Clearing the map makes the next onCreate read the provider again.
		lastusedOverPeriodList= null;
	}

	/**
	 * Shows the label followed by the filtered count; for example, 5 listed apps gives the label
	 * plus ": 5".
	 */
	private void updateStatus() {
		StringBuilder sbUnusedAppsSummary = new StringBuilder(getResources().getString(
				R.string.unused_applications));
		sbUnusedAppsSummary.append(": " + mPackageInfoAdapter.getCount());
		mStatus1.setText(sbUnusedAppsSummary.toString());
	}

	/**
	 * Item ids 15, 16 and 17 are matched in onOptionsItemSelected. They are added only when the
	 * framework boolean is false, the same condition that hides the list-by button, and 17 also
	 * needs a debuggable build.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(getResources().getBoolean(17891391)==false) {
			menu.add(0, 15, 0, R.string.unused_period).setIcon(R.drawable.reserved_term);
			menu.add(0, 16, 0, R.string.period_of_notification).setIcon(R.drawable.annonce);
			if (DEBUGGABLE) {
				menu.add(0, 17, 0, "일반 / 테스트 모드 설정");
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(getResources().getBoolean(17891391)==false) {
		} else {
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		// The test mode only decides which labels the dialog shows; the stored index is 0 to 3 in
		// both modes, and getUnusedCriterionTime and getNotificationCycleTime give it its meaning.
		int nTestMode = UnusedAppsListActivity.getIsTestMode(getApplicationContext());
		if (menuId == 15) {
			int unusedPeriod = UnusedAppsListActivity.getUnusedPeriod(getApplicationContext());
			if (nTestMode == 0) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.unused_period)
						.setSingleChoiceItems(csUnusedPeriod, unusedPeriod, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// which comes from a four-item list, so it stays within the 0 to 3
								// range that setUnusedPeriod enforces; the three messages then
								// rebuild the list with the new criterion.
								UnusedAppsListActivity.setUnusedPeriod(getApplicationContext(), which);
								mHandler.sendEmptyMessage(MSG_GET_LIST);
								mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
								mHandler.sendEmptyMessage(MSG_LOAD_RESOURCE);
								dialog.dismiss();
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {

							}
						}).show();
			} else {
				new AlertDialog.Builder(this)
						.setTitle(R.string.unused_period)
						.setSingleChoiceItems(new CharSequence[] { "1 시간", "2 시간", "3 시간", "4 시간"}, unusedPeriod, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								UnusedAppsListActivity.setUnusedPeriod(getApplicationContext(), which);
								mHandler.sendEmptyMessage(MSG_GET_LIST);
								mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
								mHandler.sendEmptyMessage(MSG_LOAD_RESOURCE);
								dialog.dismiss();
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {

							}
						}).show();
			}
		} else if (menuId == 16) {
			int notificationPeriod = UnusedAppsListActivity.getNotificationPeriod(getApplicationContext());
			if (nTestMode == 0) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.period_of_notification)
						.setSingleChoiceItems(csNotificationPeriod, notificationPeriod,
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The old value is read before saving so manageAlarm can
										// tell whether anything changed and cancel the previous
										// alarm.
										int nOld = UnusedAppsListActivity.getNotificationPeriod(getApplicationContext());
										UnusedAppsListActivity.setNotificationPeriod(getApplicationContext(), which);
										long currentTime = System.currentTimeMillis();
										manageAlarm(nOld, which, currentTime);
										// Only a refresh is needed, because the notification
										// period does not affect which apps are listed.
										mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
										dialog.dismiss();
									}
								})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {

							}
						}).show();
			} else {
				new AlertDialog.Builder(this)
						.setTitle(R.string.period_of_notification)
						.setSingleChoiceItems(new CharSequence[] { "없음", "10분 마다", "20분 마다", "30분 마다"}, notificationPeriod,
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										int nOld = UnusedAppsListActivity.getNotificationPeriod(getApplicationContext());
										UnusedAppsListActivity.setNotificationPeriod(getApplicationContext(), which);
										long currentTime = System.currentTimeMillis();
										manageAlarm(nOld, which, currentTime);
										mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
										dialog.dismiss();
									}
								})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {

							}
						}).show();
			}
		} else if (menuId == 17) {
			// Opens the managed test-mode dialog that onCreateDialog builds for id 8.
			showDialog(8);
		} else if (menuId == InstalledAppsListActivity.HOWTO) {
			// Starting the settings screen is posted, so it runs after this menu callback has
			// returned.
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(UnusedAppsListActivity.this, SettingsActivity.class);
					startActivity(intent);
				}
			});
		}
		// Every id, handled or not, is reported as consumed.
		return true;
	}

	/**
	 * Request code 0 is the details screen started in onItemClick; on return, the item for the
	 * package held in the intent field is updated.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 0:
				if (intent != null) {
					if (intent.getStringExtra("pkg") != null) {
						mPkgInfo.updateInstalledPackageList(intent.getStringExtra("pkg"));
					}
				}
				break;
		}
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			PackageInfoItem packageInfoItem = (PackageInfoItem) mPackageInfoAdapter.getItem(position);
			// Marks the item's size as not computed before the details screen opens, so the size
			// is treated as unknown when the user comes back.
			packageInfoItem.setSizeComputed(false);
			Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts(
					"package", packageInfoItem.getPackageName(), null));
			i.putExtra("pkg", packageInfoItem.getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			// Request code 0 routes the return to onActivityResult, which reads the field.
			intent = i;
			startActivityForResult(i, 0);
		}
	};
	private View.OnClickListener mOnListButtonItemClickListener = new View.OnClickListener() {
		public void onClick(View view) {
		}
	};
	private View.OnTouchListener mOnListButtonItemTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			Log.secV("UnusedAppsListActivity",
					"onTouch ID: " + view.getTag() + "_" + event.getAction() + " class:"
							+ view.getClass().getSimpleName() + "[" + event.getX() + ","
							+ event.getY() + "]_" + view.getWidth() + "_" + view.getHeight());
			// Each row button's tag holds its adapter position as an Integer; a tag of any other
			// type makes this cast throw.
			int id = (Integer) view.getTag();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mPackageInfoAdapter.setButtonPressed(true);
					break;
				// Releasing the button opens the system uninstall screen for that row's package;
				// the list then changes only through the PackageInfo observer.
				case MotionEvent.ACTION_UP:
					mPackageInfoAdapter.setButtonPressed(false);
					PackageInfoItem appInfo = (PackageInfoItem) mPackageInfoAdapter.getItem(id);
					Uri packageURI = Uri.parse("package:" + appInfo.getPackageName());
					Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI); 
					uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(uninstallIntent);
					break;
				case MotionEvent.ACTION_CANCEL:
					mPackageInfoAdapter.setButtonPressed(false);
					view.setPressed(false);
					break;
			}
			// Returning false leaves the event to the view's own handling, such as pressed state
			// and click.
			return false;
		}
	};
	/**
	 * Keeps, in input order, the items whose last-used time is strictly before now minus the
	 * unused period; packages with no record, or every package when the map is null, are judged by
	 * install time instead. Example in normal mode with index 0: the period is 2,592,000,000 ms,
	 * so an app last used 40 days ago is kept and one used 10 days ago is dropped. allList itself
	 * is not changed; a kept item with a record gets that last-used time for its row.
	 */
	static public List<PackageInfoItem> removeOverPeriodPackage(Context context, List<PackageInfoItem> allList, HashMap<String,Long> overPeriodList) {
	    List<PackageInfoItem> filteredList = new ArrayList<PackageInfoItem>();
	    long lCriterion = getUnusedCriterionTimeFromToday(context);
	    for ( PackageInfoItem thisPackageItem : allList ) {
	        String packageName = thisPackageItem.getPackageName();
	        // A recorded time of 0 (unparsed text) is always below the criterion, so that package
	        // is kept.
	        if (overPeriodList != null && overPeriodList.containsKey(packageName)){
	            if (overPeriodList.get(packageName) < lCriterion ) {
	                thisPackageItem.setLastAccessedOverPeriodTime(overPeriodList.get(packageName));
	                filteredList.add(thisPackageItem);        
	            }
	        } else {
	            // No usage record: fall back to the installed time
	            long lInstalledTime = thisPackageItem.getInstalledTime();
	            if ( lInstalledTime < lCriterion ) {
                    filteredList.add(thisPackageItem);        
	            }
	        }
	    }
	    return filteredList;
	}

	/**
	 * Example: test mode with index 2 gives 10,800,000 ms, so the cutoff is three hours before
	 * now.
	 */
	static public long getUnusedCriterionTimeFromToday(Context context) {
		long lUnusedCriterionTime = getUnusedCriterionTime(context);
		return System.currentTimeMillis() - lUnusedCriterionTime;  
	}

	/**
	 * Maps the stored index to a period in milliseconds, in days for normal mode and hours for
	 * test mode; an index outside 0 to 3 gives 0, which makes the cutoff now.
	 */
	static public long getUnusedCriterionTime(Context context) {
		long lReturnTime = 0;
		int nUnusePeriodSaved;
		int nIsTestMode;

		nUnusePeriodSaved = getUnusedPeriod(context);
		nIsTestMode = getIsTestMode(context);

		if (nIsTestMode == 0) {
			switch(nUnusePeriodSaved) {
			// The L suffix keeps the product in long arithmetic; 180 days is 15,552,000,000 ms,
			// which is beyond the int range.
			case 0: lReturnTime = 30L * 86400 * 1000; break; //  1 month
			case 1: lReturnTime = 60L * 86400 * 1000; break; //  2 month
			case 2: lReturnTime = 90L * 86400 * 1000; break; //  3 month
			case 3: lReturnTime = 180L * 86400 * 1000; break; //  6 month
			}
		} else {
			switch(nUnusePeriodSaved) {
			case 0: lReturnTime = 60L * 60 * 1000; break; //  1 시간
			case 1: lReturnTime = 60L * 120 * 1000; break; //  2 시간
			case 2: lReturnTime = 60L * 180 * 1000; break; //  3 시간
			case 3: lReturnTime = 60L * 240 * 1000; break; //  4 시간
			}		
		}

		return lReturnTime; 
	}

	/**
	 * Gives the label for index 0 to 3, month counts in normal mode and hour labels in test mode;
	 * any other index gives null.
	 */
	static public String getPeriodString(Context context, int nWhich) {
		String resultString = null;
		int nIsTestMode = getIsTestMode(context);

		if (nIsTestMode == 0) {
			switch (nWhich) {
			case 0:
				resultString = context.getString(R.string.one_month);
				break;
			case 1:
				resultString = String.format(context.getString(R.string.months), 2);
				break;
			case 2:
				resultString = String.format(context.getString(R.string.months), 3);
				break;
			case 3:
				resultString = String.format(context.getString(R.string.months), 6);
				break;
			}
		} else {
			switch (nWhich) {
			case 0:
				resultString = "1 시간";
				break;
			case 1:
				resultString = "2 시간";
				break;
			case 2:
				resultString = "3 시간";
				break;
			case 3:
				resultString = "4 시간";
				break;
			}
		}
		
		return resultString;
	}

	/**
	 * Returns the count of months (1, 2, 3, 6) or hours (1 to 4) for the stored index, or 0 when
	 * the index is out of range.
	 */
	static public int getPeriodCurrentValue(Context context) {
		int resultValue = 0;
		int nSavedPeriod = getUnusedPeriod(context);
		int nIsTestMode = getIsTestMode(context);
		
		if (nIsTestMode == 0) {
			switch (nSavedPeriod) {
			case 0:
				resultValue = 1;
				break;
			case 1:
				resultValue = 2;
				break;
			case 2:
				resultValue = 3;
				break;
			case 3:
				resultValue = 6;
				break;
			}
	
		} else {
			switch (nSavedPeriod) {
			case 0:
				resultValue = 1;
				break;
			case 1:
				resultValue = 2;
				break;
			case 2:
				resultValue = 3;
				break;
			case 3:
				resultValue = 4;
				break;
			}
		}
		return resultValue;
	}

	/**
	 * Maps the stored notification index to a cycle in milliseconds; index 0 and any out-of-range
	 * value give 0.
	 */
	static public long getNotificationCycleTime(Context context) {
		int nNotifyCycleSaved = UnusedAppsListActivity.getNotificationPeriod(context);
		long lReturnTime = 0;
		int nIsTestMode = getIsTestMode(context);
		
		if (nIsTestMode == 0) {
			// Example: index 2 in normal mode gives 14 × 86,400,000 = 1,209,600,000 ms.
			switch(nNotifyCycleSaved) {
			case 0: lReturnTime = 0L; break; // 없음 
			case 1: lReturnTime = 7L * 86400 * 1000; break; //  1 week
			case 2: lReturnTime = 14L * 86400 * 1000; break; //  2 weeks
			case 3: lReturnTime = 30L * 86400 * 1000; break; //  1 month
			}
		} else {
			switch(nNotifyCycleSaved) {
			case 0: lReturnTime = 0L; break; // 없음 
			case 1: lReturnTime = 60L * 10 * 1000; break; //  10 Min
			case 2: lReturnTime = 60L * 20 * 1000; break; //  20 Min
			case 3: lReturnTime = 60L * 30 * 1000; break; //  30 Min
			}
		}
		return lReturnTime; 
	}

	// ///////////////////////////////////////////////////////////////////
	// Handler messages
	private static final int MSG_GET_LIST = 1;
	private static final int MSG_REFRESH_LIST = 2;
	private static final int MSG_LOAD_RESOURCE = 3;
	/**
	 * Posted from onStart.
	 */
	private static final int MSG_LOCALE_CHANGE = 4;

	/**
	 * At most one loader is referenced; a new MSG_LOAD_RESOURCE and onPause cancel the current one
	 * first.
	 */
	private LoadPackageResource mLoadPackageResource;
	/**
	 * Created on the main thread with the activity, so handleMessage runs on the UI thread and the
	 * runOnUiThread calls inside it run at once.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// A locale change reloads app names and drops the cache; the loader's
				// onPostExecute later saves the new cache and records the locale.
				case MSG_LOCALE_CHANGE:
					if (Utils.isLocaleChange(UnusedAppsListActivity.this)) {
						Log.secV("UnusedAppsListActivity","Locale Changed!!!");
						mPkgInfo.reloadAppName();
						mPkgInfo.clearCache();
					} else {
						mPkgInfo.loadCache();
					}
					break;
				case MSG_GET_LIST:
					runOnUiThread(new Runnable() {
						public void run() {
							Log.secV("UnusedAppsListActivity", "MSG_GET_LIST START");
							mAllPackageInfoItem = mPkgInfo.getInstallAppPackageList();
							// Filters against the map read now, so apps used since the last read
							// drop out; MSG_REFRESH_LIST reads it again too.
							lastusedOverPeriodList = readLastUsedOverPeriodList(getApplicationContext());
							mPackageInfoAdapter.setList(UnusedAppsListActivity.removeOverPeriodPackage(getApplicationContext(), mAllPackageInfoItem, lastusedOverPeriodList));
							mPackageInfoAdapter.notifyDataSetChanged();
							Log.secV("UnusedAppsListActivity", "MSG_GET_LIST END " + mPackageInfoAdapter.getCount());
						}
					});
					break;
				case MSG_REFRESH_LIST:
					runOnUiThread(new Runnable() {
						public void run() {
							Log.secV("UnusedAppsListActivity", "MSG_REFRESH_LIST");
							// Re-queries the provider on every refresh, including those the
							// background loader requests while it works.
							lastusedOverPeriodList = readLastUsedOverPeriodList(getApplicationContext());
							mPackageInfoAdapter.sort();
							updateStatus();
							mPackageInfoAdapter.notifyDataSetChanged();
						}
					});
					break;
				case MSG_LOAD_RESOURCE:
					if (mLoadPackageResource != null)
						mLoadPackageResource.cancel(true);
					// The loader works on a copy, so a later MSG_GET_LIST that replaces the
					// adapter's list does not alter the list being iterated.
					List<PackageInfoItem> cloneObject = new ArrayList<PackageInfoItem>();
					cloneObject.addAll(mPackageInfoAdapter.getBaseAppList());
					mLoadPackageResource = new LoadPackageResource(cloneObject);
					mLoadPackageResource.execute();
					break;
			}
		}
	};

	// ///////////////////////////////////////////////////////////////////
	// AppInfoObserver
	private Observer mAppInfoObserver = new Observer() {
		// A change notification from PackageInfo runs the same three steps as onResume.
		public void update(Observable o) {
			if (o instanceof PackageInfo) {
				Log.secI("UnusedAppsListActivity", "mAppInfoObserver update()");
				mHandler.sendEmptyMessage(MSG_GET_LIST);
				mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
				mHandler.sendEmptyMessage(MSG_LOAD_RESOURCE);
			}
		}
	};

	// ///////////////////////////////////////////////////////////////////
	// Loading apps' label, icon and size on background
	public class LoadPackageResource extends AsyncTask<Void, Void, Void> {
		/**
		 * Snapshot of items to load; it belongs to this task alone.
		 */
		List<PackageInfoItem> list;
		/**
		 * Checked before each item with isCancelled; onCancelled clears it, but only after
		 * doInBackground has returned.
		 */
		boolean running = true;

		public LoadPackageResource(List<PackageInfoItem> list) {
			this.list = list;
		}

		@Override
		protected Void doInBackground(Void... params) {
			long sum = 0, temp;
			Log.secV("UnusedAppsListActivity", Thread.currentThread().getName() + " start");
			for (PackageInfoItem item : list) {
				temp = System.currentTimeMillis();
				if (!running || isCancelled())
					break;
				mPkgInfo.loadIcon(item);
				mPkgInfo.loadLabel(item);
				mPkgInfo.loadSize(item);
				// sum holds load time since the last refresh, checked after an item loads and
				// before that item's time is added. With 200 ms per item, sum is 600 when checked
				// after the fourth item, so a refresh is requested then and sum restarts at 200.
				if (sum > 500) {
					sum = 0;
					publishProgress();
				}
				sum = sum + System.currentTimeMillis() - temp;
			}
			Log.secV("UnusedAppsListActivity", Thread.currentThread().getName() + " end");
			return null;
		}

		protected void onCancelled() {
			Log.secV("UnusedAppsListActivity", Thread.currentThread().getName() + " canceled");
			running = false;
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Runs on the UI thread; the refresh makes the icons, labels and sizes loaded so far
			// appear.
			mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
		}

		@Override
		protected void onPostExecute(Void result) {
			mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
			// After a locale change, once everything has been reloaded, the cache is saved and the
			// new locale is written through Utils.
			if (Utils.isLocaleChange(UnusedAppsListActivity.this)) {
				Log.secV("UnusedAppsListActivity", "Locale Changed Completed!!!");
				mPkgInfo.saveCache();
				Utils.writeLocaleConfig(UnusedAppsListActivity.this);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Id 2 is an indeterminate spinner, and cancelling it finishes the activity; id 8 is the
	 * test-mode chooser with index 0 for normal and 1 for test. Any other id gives null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		switch (id) {
		case 2:
			dialog = new ProgressDialog(this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(this.getText(R.string.loading));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				 public void onCancel(DialogInterface dialog) {
					finish();
				 }
			 });
			return dialog;
		case 8:
			int isTestMode = getIsTestMode(getApplicationContext());
			return new AlertDialog.Builder(this)
				.setTitle("일반 / 테스트 모드 설정\nENG 전용 메뉴입니다")
				.setSingleChoiceItems(
						new CharSequence[] {
								"일반 모드 : 원래의 미사용 기간 / 알림 주기 단위로 설정되어 동작합니다.",
								"테스트 모드 : 미사용 기간은 1시간, 알림 주기는 10분 단위로 설정 되어 동작합니다."
						}, isTestMode,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The old mode is read before saving; because setIsTestMode runs
								// before manageTestMode, the recomputed alarm uses the new mode's
								// cycle length.
								int nOld = getIsTestMode(getApplicationContext());
								Log.e("UnusedAppsListActivity", "TEST mode : " + which);
								setIsTestMode(getApplicationContext(), which);
								csUnusedPeriod = new CharSequence[] { getPeriodString(UnusedAppsListActivity.this, 0),
										getPeriodString(UnusedAppsListActivity.this, 1), getPeriodString(UnusedAppsListActivity.this, 2),
										getPeriodString(UnusedAppsListActivity.this, 3) };
								manageTestMode(nOld, which);
								// Switching mode changes what every stored period index means, so
								// the list is rebuilt with the new criterion.
								mHandler.sendEmptyMessage(MSG_GET_LIST);
								mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
								mHandler.sendEmptyMessage(MSG_LOAD_RESOURCE);
								dialog.dismiss();
							}
						})
				.setNegativeButton(
						android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int arg1) {
							}
						}).create();

		}
		return null;
	}

	/**
	 * Does nothing when the period is unchanged. Otherwise any old alarm is cancelled and the
	 * stored time reset, and a new period of 1 to 3 schedules its first alarm one cycle ahead.
	 * Example: going to index 1 in normal mode gives an interval of 604,800,000 ms, with the first
	 * alarm one week after currentTime. Choosing 0 only cancels.
	 */
	public void manageAlarm(int oldPeriod, int newPeriod, long currentTime) {
		Log.d("UnusedAppsListActivity", "MA o[" + oldPeriod + "] n[" + newPeriod + "]");
		if (oldPeriod == newPeriod) {
			Log.d("UnusedAppsListActivity", "Nothing changed");
			return;
		}
		// With an old period of 0 there is no alarm to cancel.
		if (oldPeriod != 0) {
			removeAlarm(getApplicationContext());
			setNextNotifyingTime(getApplicationContext(), 0);
		}
		if (1 <= newPeriod && newPeriod <= 3) {
			Context context = getApplicationContext();
			long lAlarmInterval = getNotificationCycleTime(context);
			long firstAlarm = currentTime + lAlarmInterval;
			setAlarm(context, firstAlarm, lAlarmInterval);
			setNextNotifyingTime(context, firstAlarm);
		}
	}

	/**
	 * Registers a repeating RTC_WAKEUP broadcast to PackageIntentReceiver. The same component,
	 * action and request code 0 yield the same PendingIntent each time, so a new call replaces any
	 * alarm set earlier.
	 */
	public static void setAlarm(Context context, long triggerTime, long interval) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, PackageIntentReceiver.class);
		intent.setAction("com.sec.android.app.controlpanel.action.NOTIFY_UNUSED_APPS");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, interval, sender);
		Log.secD("UnusedAppsListActivity", "setAlarm - Next Alarm time = " + new Date(triggerTime).toString());

	}

	/**
	 * Builds the same intent and request code as setAlarm so the PendingIntent matches and
	 * AlarmManager.cancel removes that alarm.
	 */
	private static void removeAlarm(Context context) {
		Log.d("UnusedAppsListActivity", "removeAlarm");
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, PackageIntentReceiver.class);
		intent.setAction("com.sec.android.app.controlpanel.action.NOTIFY_UNUSED_APPS");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		alarmManager.cancel(sender);
	}

	
	/**
	 * Only indices 0 to 3 are stored; anything else throws before the preference is written. The
	 * getter defaults to 0.
	 */
	static public void setUnusedPeriod(Context context, int period) {
		if (period < 0 || 3 < period)
			throw new IllegalArgumentException();
		Utils.setIntPref(context, "unusedAppList_unused_period", period);
	}

	static public int getUnusedPeriod(Context context) {
		return Utils.getIntPref(context, "unusedAppList_unused_period", 0);
	}
	
	static public void setNotificationPeriod(Context context, int period) {
		if (period < 0 || 3 < period)
			throw new IllegalArgumentException();
		Log.secD("UnusedAppsListActivity", "setNotificationPeriod[" + period + "]");
		Utils.setIntPref(context, "unusedAppList_notification_period", period);
	}
	
	/**
	 * The default of 3 means that with nothing stored, notifications run monthly in normal mode
	 * and every 30 minutes in test mode.
	 */
	static public int getNotificationPeriod(Context context) {
		int nValue = Utils.getIntPref(context, "unusedAppList_notification_period", 3);
		Log.secD("UnusedAppsListActivity", "getNotificationPeriod[" + nValue + "]");
		return nValue;
	}

	/**
	 * -1 means no next time has been stored; calculateAndSetNextNotifyingTime treats any negative
	 * value as unset.
	 */
	static public long getNextNotifyingTime(Context context) {
		return Utils.getLongPref(context, "unusedAppList_next_notifying_time", -1);
	}

	static public void setNextNotifyingTime(Context context, long time) {
		Utils.setLongPref(context, "unusedAppList_next_notifying_time", time);
	}
	
	/**
	 * 0 is normal mode; the callers compare only with 0, so any other stored value acts as test
	 * mode.
	 */
	static public int getIsTestMode(Context context) {
		return Utils.getIntPref(context, "unusedAppList_is_test_mode", 0);
	}

	static public void setIsTestMode(Context context, int mode) {
		Log.e("UnusedAppsListActivity", "setIsTestMode:" + mode);
		Utils.setIntPref(context, "unusedAppList_is_test_mode", mode);
	}

	/**
	 * Reschedules the alarm so it stays on the stored schedule's phase. It returns without
	 * touching the alarm when notifications are off; otherwise it cancels the alarm and, if no
	 * time is stored, starts one cycle from now.
	 */
	public static void calculateAndSetNextNotifyingTime(Context context) {
		int nCycleOption = UnusedAppsListActivity.getNotificationPeriod(context);

		if (nCycleOption == 0) 
			return;
		removeAlarm(context);
		long lCycleTime = UnusedAppsListActivity.getNotificationCycleTime(context);
		long nextNotiTime = UnusedAppsListActivity.getNextNotifyingTime(context);
		long currentTime = System.currentTimeMillis();

		// A negative stored value means none was recorded; the fresh time is saved before
		// alignment.
		if (nextNotiTime < 0) {
			nextNotiTime = currentTime + lCycleTime; 
			UnusedAppsListActivity.setNextNotifyingTime(context, nextNotiTime);
		}

		long originalNextNotiTime = nextNotiTime;       

		// A stored time that has passed moves forward by whole cycles until it is after now.
		// Example with a 600,000 ms cycle and a stored time 25 minutes ago: it steps to 15 and 5
		// minutes ago, then 5 minutes ahead, which is saved and scheduled.
		if (currentTime >= nextNotiTime) {
			while(true) {
				nextNotiTime = nextNotiTime + lCycleTime;
				if (currentTime < nextNotiTime) {
					UnusedAppsListActivity.setNextNotifyingTime(context, nextNotiTime);
					UnusedAppsListActivity.setAlarm(context, nextNotiTime, lCycleTime);
					Log.secD("UnusedAppsListActivity", "Before : nextNotiTime >= Current Time / After : currentTime=" + new Date(currentTime).toString() +
							"  ,  originalNextNotiTime=" + new Date(originalNextNotiTime).toString() +
							", cycleOption=" + nCycleOption);
					break;
				}  
			}
		} else {
			// Pull the next time back so it is within one cycle from now
			while (currentTime < (nextNotiTime - lCycleTime)) {
				// A future time more than one cycle ahead, such as one left by a longer cycle
				// before a switch to test mode, steps back by whole cycles until it is at most one
				// cycle away.
				nextNotiTime = nextNotiTime - lCycleTime;
			}
			UnusedAppsListActivity.setNextNotifyingTime(context, nextNotiTime);
			UnusedAppsListActivity.setAlarm(context, nextNotiTime, lCycleTime);
			Log.secD("UnusedAppsListActivity", "Before : Current Time > nextNotiTime / After : currentTime=" + new Date(currentTime).toString() +
					",  originalNextNotiTime=" + new Date(originalNextNotiTime).toString() +
					", cycleOption=" + nCycleOption);
		}
	}
	
	
	
	/**
	 * Only a real change of mode recomputes the alarm, using the cycle length of the mode already
	 * saved.
	 */
	private void manageTestMode(int oldMode, int newMode) {
		if (oldMode == newMode)
			return;
		Log.secD("UnusedAppsListActivity", "manageTestMode : [" + oldMode + "] [" + newMode + "]");
		calculateAndSetNextNotifyingTime(getApplicationContext());
		return ;
	}
}
