/*
 * Feeds the installed-app list with rows built from a list of PackageInfoItem set by the activity,
 * showing name, icon, size, install location and a delete button. The list is held by reference
 * and sorted in place by one of three comparators picked by a sort order saved in preferences.
 * Each delete button carries its row position as a tag and forwards touches to a listener supplied
 * by the activity. Refresh requests are dropped while a button is pressed or the list is
 * scrolling, so the next request after both clear does the redraw.
 */
package com.sec.android.app.controlpanel.activity;

import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sec.android.app.controlpanel.PackageInfoItem;
import com.sec.android.app.controlpanel.R;
import com.sec.android.app.controlpanel.Utils;
import com.sec.android.app.controlpanel.activity.comparator.AlphaComparator;
import com.sec.android.app.controlpanel.activity.comparator.InstalledTimeComparator;
import com.sec.android.app.controlpanel.activity.comparator.PackageSizeComparator;

import java.util.Collections;
import java.util.List;

public class InstalledAppsPackageInfoAdapter extends BaseAdapter {
	private final boolean DBG = false;
	private final String TAG = "InstalledAppsPackageInfoAdapter";

	// values returned by PackageInfoItem.getStoredExternalStorage()
	private static final int SDCARD = 0;
	/**
	 * SDCARD, PHONE and DATA select the install location text shown under each row.
	 */
	private static final int PHONE = 1;
	private static final int DATA = 2;

	/**
	 * Same list object that setList received; sort reorders it for every holder of that reference.
	 */
	private List<PackageInfoItem> mAppList;
	private int scrollState;
	private boolean buttonPressed = false;
	private Context mContext;
	private LayoutInflater mInflater;
	private View.OnClickListener mClickListener;
	private View.OnTouchListener mTouchListener;

	public InstalledAppsPackageInfoAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Reports an empty list until setList is first called.
		return mAppList == null ? 0 : mAppList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<PackageInfoItem> getBaseAppList() {
		return mAppList;
	}

	public void setList(List<PackageInfoItem> list) {
		mAppList = list;
	}

	public void setOnClickListener(View.OnClickListener clickListener) {
		mClickListener = clickListener;
	}

	public void setOnTouchListener(View.OnTouchListener touchListener) {
		mTouchListener = touchListener;
	}

	/**
	 * Caches the row's child views in the row's tag so recycled rows skip repeated lookups.
	 */
	static class AppViewHolder {
		TextView appName;
		ImageView appIcon;
		TextView appDetail;
		Button button;
		TextView installLocation;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A position past the end, for example after the list shrank, gets no view.
		if (position >= mAppList.size())
			return null;

		AppViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.manage_installedapplications_item, null);
			holder = new AppViewHolder();
			holder.appName = (TextView) convertView.findViewById(R.id.app_name);
			holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
			holder.appDetail = (TextView) convertView.findViewById(R.id.app_size);
			holder.installLocation = (TextView) convertView.findViewById(R.id.install_location);
			holder.button = (Button) convertView.findViewById(R.id.delete);
			holder.button.setText(R.string.delete);
			convertView.setTag(holder);
		} else {
			holder = (AppViewHolder) convertView.getTag();
		}

		PackageInfoItem pkgInfo = mAppList.get(position);
		if (pkgInfo != null) {
			// The delete button is enabled only for items that report they can be killed.
			if (pkgInfo.isCanKilled()) {
				holder.button.setEnabled(true);
			} else {
				holder.button.setEnabled(false);
			}

			long size = pkgInfo.getCodeDataSize();
			String sizeString = "";
			// A size of zero or less, such as one not yet loaded, shows as empty text.
			if (size > 0)
				sizeString = Formatter.formatFileSize(mContext, pkgInfo.getCodeDataSize());

			if (pkgInfo.getAppName() == null) {
				holder.appName.setText(pkgInfo.getPackageName());
			} else {
				holder.appName.setText(pkgInfo.getAppName());
			}
			holder.appIcon.setImageDrawable(pkgInfo.getAppIcon());
			holder.appDetail.setText(sizeString);

			// Any other location value leaves the text a recycled row last showed.
			switch (pkgInfo.getStoredExternalStorage()) {

			case SDCARD:
				holder.installLocation.setText(mContext.getString(R.string.installed_on_sdcard));
				break;
			case PHONE:
				holder.installLocation.setText(mContext.getString(R.string.installed_on_phone));
				break;
			case DATA:
				holder.installLocation.setText(mContext.getString(R.string.saved_data));
				break;
			}

			// Keeping the button unfocusable and unclickable lets row taps reach the list's item
			// click listener; the button acts only through the touch listener and the position tag
			// set below.
			holder.button.setFocusable(false);
			holder.button.setClickable(false);
			holder.button.setTag(position);
			holder.button.setOnTouchListener(mTouchListener);
			holder.button.setOnClickListener(mClickListener);
		}

		return convertView;
	}

	public int getScrollState() {
		return scrollState;
	}

	public void setScrollState(int scrollState) {
		this.scrollState = scrollState;
	}

	public boolean isButtonPressed() {
		return buttonPressed;
	}

	public void setButtonPressed(boolean buttonPressed) {
		this.buttonPressed = buttonPressed;
	}

	@Override
	public void notifyDataSetChanged() {
		// A suppressed refresh is not queued; the list redraws only on a later call made while
		// idle and not pressed.
		if (isButtonPressed() == false && getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			super.notifyDataSetChanged();
		}
	}

	public void sort() {

		int sortMenu = getSortOrder();

		try {
			// Orders 0, 1 and 2 sort by size, name and install time; any other stored value leaves
			// the order unchanged.
			if (sortMenu == 0) {
				Collections.sort(mAppList, new PackageSizeComparator());
			} else if (sortMenu == 1) {
				Collections.sort(mAppList, new AlphaComparator());
			} else if (sortMenu == 2) {
				Collections.sort(mAppList, new InstalledTimeComparator());
			}
		} catch (Exception ex) {
			// Any exception from sorting is only logged and the list stays as the sort left it.
			Log.v(TAG, "sort() exception", ex);
		}
	}

	public void setSortOrder(int order) {
		// Only 0 to 2 are accepted, matching the three comparators in sort.
		if (order < 0 || order > 2)
			throw new IllegalArgumentException();
		Utils.setIntPref(mContext, "installAppList_sort_order", order);
	}

	public int getSortOrder() {
		// Defaults to 0, size order, when no choice has been saved.
		return Utils.getIntPref(mContext, "installAppList_sort_order", 0);
	}
}
