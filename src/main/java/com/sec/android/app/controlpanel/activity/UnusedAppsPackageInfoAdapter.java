/*
 * Backs a list of unused apps: each row shows the app's icon and name, a line saying when it was
 * last used, and a delete button. The adapter keeps the list passed to setList itself, and sort()
 * reorders it in place with the last-used comparator. The caller supplies the click and touch
 * listeners that every row's button shares. It also feeds in the button-pressed flag and the
 * list's scroll state; notifyDataSetChanged refreshes only when no button is pressed and the list
 * is idle.
 */
package com.sec.android.app.controlpanel.activity;

import android.content.Context;
import android.text.format.Formatter;
import android.util.secutil.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sec.android.app.CscFeature;
import com.sec.android.app.controlpanel.PackageInfoItem;
import com.sec.android.app.controlpanel.R;
import com.sec.android.app.controlpanel.activity.comparator.LastUsedTimeOverPeriodComparator;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UnusedAppsPackageInfoAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Holds the last scroll state passed in through setScrollState; notifyDataSetChanged refreshes
     * only while it equals SCROLL_STATE_IDLE.
     */
    private int scrollState;
    private boolean buttonPressed = false;

    static class AppViewHolder {
        TextView appName;
        TextView appDetail;
        TextView installLocation;
        ImageView appIcon;
        Button button;
    }

    // App item list to make listview
    private List<PackageInfoItem> mAppList;

    private View.OnClickListener mClickListener;
    private View.OnTouchListener mTouchListener;

    public UnusedAppsPackageInfoAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // returns the number of the item of list
    public int getCount() {
        return mAppList == null ? 0 : mAppList.size();
    }

    // PackageInfoItem item of AppList listview
    public Object getItem(int position) {
        // Unlike getCount, this doesn't allow for a missing list, and an out-of-range position
        // throws.
        return mAppList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public List<PackageInfoItem> getBaseAppList() {
        return mAppList;
    }

    public void setList(List<PackageInfoItem> list) {
        // Stores the caller's list itself, not a copy, so sort() reorders the caller's list and
        // outside changes show up in the rows.
        mAppList = list;
    }


    public void setOnClickListener(View.OnClickListener clickListener) {
        mClickListener = clickListener;
    }
    public void setOnTouchListener(View.OnTouchListener touchListener) {
        mTouchListener = touchListener;
    }

    private String getDateString(long timestamp) {
        // A new formatter is made on each call and uses the default time zone; the slash-separated
        // year comes first, which getView relies on when it splits the string.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        return formatter.format(new Date(timestamp));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A position past the end logs a warning and returns no view.
        if (position >= mAppList.size()) {
            Log.secW("UnusedAppsPackageInfoAdapter", "Invalid view position:" + position + ", actual size is:" + mAppList.size());
            return null;
        }

        AppViewHolder holder;
        if (convertView == null) {
            // inflate new view
            convertView = mInflater.inflate(R.layout.manage_installedapplications_item, null);
            holder = new AppViewHolder();
            holder.appName = (TextView)convertView.findViewById(R.id.app_name);
            holder.appIcon = (ImageView)convertView.findViewById(R.id.app_icon);
            holder.appDetail = (TextView)convertView.findViewById(R.id.app_size);
            holder.installLocation = (TextView)convertView.findViewById(R.id.install_location);
            holder.button = (Button)convertView.findViewById(R.id.delete);
            // The delete label is set only when a row is inflated, not on each bind.
            holder.button.setText(R.string.delete);
            convertView.setTag(holder);
        } else {
            holder = (AppViewHolder) convertView.getTag();
        }

        PackageInfoItem pkgInfo = mAppList.get(position);

        if (pkgInfo != null) {
            if (pkgInfo.isCanKilled()) {
                // The feature value is a comma-separated list of package names; the button is
                // disabled for a killable item only when its package name exactly matches one
                // entry, and enabled otherwise, also on a recycled row.
                if(!CscFeature.getInstance().getString("CscFeature_Setting_RemoveDisableButtonInAppMgr").isEmpty()) {
                    holder.button.setEnabled(true);
                    holder.button.setVisibility(View.VISIBLE);
                    String blockPackageString = CscFeature.getInstance().getString("CscFeature_Setting_RemoveDisableButtonInAppMgr");
                    String[] blockPackageList = blockPackageString.split(",");
                    for(String app: blockPackageList) {
                        if (app.equals(pkgInfo.getPackageName())) {
                            holder.button.setEnabled(false);
                            holder.button.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }else {
                    holder.button.setEnabled(true);
                    holder.button.setVisibility(View.VISIBLE);
                }
            } else if (pkgInfo.isCanKilled()) {
                holder.button.setEnabled(true);
            } else {
                holder.button.setEnabled(false);
            }

            long dataSize;
            dataSize = pkgInfo.getCodeDataSize();
            if (dataSize > 0) {
                Formatter.formatFileSize(mContext, dataSize);
            }

            if (pkgInfo.getAppName() == null) {
                holder.appName.setText(pkgInfo.getPackageName());
            } else {
                holder.appName.setText(pkgInfo.getAppName());
            }

            // Negative last-used times are clamped to 0, the epoch, which is more than five years
            // back and so falls into the install-time branch below.
            long t = pkgInfo.getLastAccessedOverPeriodTime();
            if (t < 0)
                t = 0;

            Date date = new Date();
            int year = date.getYear() + 1900;

            // A last-used date more than five years back falls back to the install time
            String[] lastUsedDate = getDateString(t).split("/");
            // The year field of the formatted date is compared with the current year: if the
            // current year is Y, a last-used year of Y-6 shows the install date, while Y-5 still
            // shows the last-used date.
            if ((year - 5) > Integer.parseInt(lastUsedDate[0])) {
                holder.appDetail.setText(String.format(mContext.getString(R.string.detail_time_last_used),
                                                       getDateString(pkgInfo.getInstalledTime())));
                holder.appIcon.setImageDrawable(pkgInfo.getAppIcon());
                holder.installLocation.setText("");
            } else {
                holder.appDetail.setText(String.format(mContext.getString(R.string.detail_time_last_used),
                                                       getDateString(t)));
                holder.appIcon.setImageDrawable(pkgInfo.getAppIcon());
                holder.installLocation.setText("");
            }
            holder.button.setFocusable(false);
            holder.button.setClickable(false);

            // The shared listeners read this position tag to tell which row's delete button fired.
            holder.button.setTag(Integer.valueOf(position));
            //Add TalkBack Lable
            holder.button.setContentDescription(mContext.getResources().getString(R.string.delete));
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
        // wait until user killed all items
        if(!isButtonPressed() && (getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) {
            // A refresh is dropped, not queued, while a button is pressed or the list is
            // scrolling, so callers must ask again once both conditions clear.
            super.notifyDataSetChanged();
        }
    }

    public void sort() {

        try {
            // The comparator is built with the context on each sort, and any exception it throws
            // is only logged at verbose level.
            Collections.sort(mAppList, new LastUsedTimeOverPeriodComparator(mContext));
        } catch (Exception e) {
            Log.secV("UnusedAppsPackageInfoAdapter", "sort() exception", e);
        }
    }
}
