package com.sec.android.app.controlpanel.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.android.app.controlpanel.PackageInfoItem;
import com.sec.android.app.controlpanel.R;
import com.sec.android.app.controlpanel.Utils;
import com.sec.android.app.controlpanel.activity.comparator.AlphaComparator;
import com.sec.android.app.controlpanel.activity.comparator.CpuUsageComparator;
import com.sec.android.app.controlpanel.activity.comparator.MemoryUsageComparator;
import com.sec.android.app.controlpanel.activity.comparator.ProcessStartTimeComparator;

import java.util.Collections;
import java.util.List;

/**
 * This class provides custom adapter for running PackageInfoItem objects.
 */
public class RunningAppsPackageInfoAdapter extends BaseAdapter {

    private final boolean DBG = false;
    /** Tag for this class */
    private final String TAG = "RunningAppsPackageInfoAdapter";

    /**
     * Rows with CPU usage above 10 show red detail text and the stop-style button. Usage from 6 to
     * 10 shows yellow. Usage of 5 or less keeps the default colours. Both tests are strict, so
     * exactly 10 is yellow and exactly 5 is default.
     */
    final int CPU_1ST_THRESHOLD = 10;
    final int CPU_2ND_THRESHOLD = 5;

    /**
     * Caches a row's child views so a recycled row is rebound without calling findViewById again.
     */
    static class AppViewHolder {
        TextView appName;

        TextView appDetail;

        ColorStateList appDetailColor;

        ImageView appIcon;

        Button button;

        Drawable serviceDrawable;

        Drawable taskDrawable;

        LinearLayout itemLayout;
    }

    /** Main application list. */
    private List<PackageInfoItem> mAppList;

    /** Layout inflater used to create item views. */
    private LayoutInflater mInflater;

    /** Context used for resources and preferences */
    private Context mContext;

    /** Event listeners for this module. */
    private View.OnClickListener mClickListener;

    private View.OnTouchListener mTouchListener;

    /**
     * Constructor.
     * 
     * @param context Activity context.
     */
    public RunningAppsPackageInfoAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Standard getCount method.
     */
    @Override
    public int getCount() {
        // A list that was never set counts as empty, so the adapter can be attached before setList
        // is called.
        return (mAppList == null) ? 0 : mAppList.size();
    }

    /**
     * Standard getItem method to get object.
     * 
     * @param position
     */
    @Override
    public Object getItem(int position) {
        // Unlike getCount, this needs a non-null list and a position within range.
        return mAppList.get(position);
    }

    /**
     * Remove AppList item in list.
     * 
     * @param position
     */
    public void removeItem(int position) {
        // Observers are not notified here; the caller has to call notifyDataSetChanged afterwards.
        mAppList.remove(position);
    }

    /**
     * Get Item ID.
     * 
     * @param position
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when earlier items are removed or the list is
        // re-sorted.
        return position;
    }

    /**
     * Get Application list.
     * 
     * @return List of PackageInfoItem objects.
     */
    public List<PackageInfoItem> getBaseAppList() {
        // This is the adapter's own list, so changes made through it change what the adapter
        // shows.
        return mAppList;
    }

    /**
     * Set Application list.
     * 
     * @param appList List of PackageInfoItem objects.
     */
    public void setList(List<PackageInfoItem> appList) {
        // Only the reference is kept. sort() reorders this same list in place, and no observers
        // are notified.
        mAppList = appList;
    }

    /**
     * Set Click listener.
     * 
     * @param clickListener instance which will get onClick event.
     */
    public void setOnClickListener(View.OnClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * Set Touch listener.
     * 
     * @param touchListener instance which will get onTouch event.
     */
    public void setOnTouchListener(View.OnTouchListener touchListener) {
        mTouchListener = touchListener;
    }

    /**
     * Makes text detail string from provided PackageInfoItem object.
     * <ul>
     * <li>If memory usage is not available, then omit that part</li>
     * <li>If CPU rate is not available, then omit that part</li>
     * <li>If both are not available, then make empty string.</li>
     * </ul>
     * The two pieces of information are connected with comma and space.
     * 
     * @param info which will be extracted detail string
     */
    private String getDetailString(PackageInfoItem info) {

        StringBuilder sb = new StringBuilder();
        String procString = info.getCpuRateFormatted();
        String memString = info.getMemUsageString();
        long memUsage = info.getMemUsage();
        // The memory part is written only when its text is non-empty and the usage is non-zero.
        if (!memString.equals("") && memUsage != 0) {
            sb.append(mContext.getText(R.string.item_ram)).append(": ").append(memString);
        }
        if (!procString.equals("")) {
            // The ", " separator goes in only if the memory part was written. A row with only CPU
            // data gets no leading comma.
            if (sb.length() != 0)
                sb.append(", ");
            sb.append(mContext.getText(R.string.item_cpu)).append(": ").append(procString);
        }

        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions past the end of the list produce no view.
        if (position >= mAppList.size())
            return null;

        AppViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.manage_applications_item, null);

            holder = new AppViewHolder();

            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_layout);
            holder.appName = (TextView) convertView.findViewById(R.id.app_name);
            holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
            holder.appDetail = (TextView) convertView.findViewById(R.id.app_size);
            // This is captured once at inflation, before any setTextColor call below. It holds the
            // layout's own colours, which the low-CPU branch restores on recycled rows.
            holder.appDetailColor = holder.appDetail.getTextColors();
            holder.button = (Button) convertView.findViewById(R.id.kill);
            holder.taskDrawable = mContext.getResources().getDrawable(R.drawable.item_task_bg);
            holder.serviceDrawable = mContext.getResources().getDrawable(R.drawable.item_service_bg);

            convertView.setTag(holder);
        } else {
            holder = (AppViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        PackageInfoItem appInfo = mAppList.get(position);

        // For a null item the recycled view keeps whatever the previous row bound to it.
        if (appInfo != null) {
            if (appInfo.isCanKilled()) {
                holder.button.setEnabled(true);
            } else {
                holder.button.setEnabled(false);
            }
            // Every branch sets the detail colour, button background and button text colour, so a
            // recycled row never keeps the previous row's styling.
            if (appInfo.getCpuUsage() > CPU_1ST_THRESHOLD) {
                holder.appDetail.setTextColor(Color.RED);
                holder.button.setBackgroundResource(R.drawable.pressed_button_stop);
                holder.button.setTextColor(mContext.getResources().getColor(R.color.tw_color001));
            } else if (appInfo.getCpuUsage() > CPU_2ND_THRESHOLD) {
                holder.appDetail.setTextColor(Color.YELLOW);
                holder.button.setBackgroundResource(R.drawable.pressed_button_reset);
                holder.button.setTextColor(mContext.getResources().getColor(R.color.tw_color002));
            } else {
                holder.appDetail.setTextColor(holder.appDetailColor);
                holder.button.setBackgroundResource(R.drawable.pressed_button_reset);
                holder.button.setTextColor(mContext.getResources().getColor(R.color.tw_color002));
            }
            // Each view is tagged with its position so the shared listeners can tell which row
            // raised the event.
            holder.appIcon.setTag(position);
            holder.appIcon.setImageDrawable(appInfo.getAppIcon());

            holder.appName.setTag(position);
            // Falls back to the package name when there is no label. Selection is set in both
            // branches so a recycled row never keeps the previous row's state.
            if (appInfo.getAppName() == null) {
                holder.appName.setText(appInfo.getPackageName());
                holder.appName.setSelected(false);
            } else {
                holder.appName.setText(appInfo.getAppName());
                holder.appName.setSelected(true);
            }

            holder.appDetail.setTag(position);
            holder.appDetail.setText(getDetailString(appInfo));

            holder.button.setTag(position);
            // A focusable button would take focus away from the list row. Keeping it unfocusable
            // but clickable leaves row handling intact.
            holder.button.setFocusable(false);
            holder.button.setClickable(true);
            holder.button.setOnTouchListener(mTouchListener);
            holder.button.setOnClickListener(mClickListener);
        }
        return convertView;
    }

    /**
     * While this is true, notifyDataSetChanged is dropped, not deferred. After clearing the flag,
     * the caller must notify again for pending changes to show.
     */
    private boolean buttonPressed = false;

    public boolean isButtonPressed() {
        return buttonPressed;
    }

    public void setButtonPressed(boolean flag) {
        buttonPressed = flag;
    }

    @Override
    public void notifyDataSetChanged() {
        if (!isButtonPressed()) {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Sort method. Please use this method instead of Collection's sort.
     */
    public void sort() {
        // 0 sorts by process start time, 1 by CPU usage, 2 by memory usage and 3 alphabetically.
        // Any other value leaves the order unchanged. A null list or a comparator failure is
        // logged, not thrown, and observers are not notified.
        int sortOrder = getSortOrder();
        try {

            if (sortOrder == 0) {
                Collections.sort(mAppList, new ProcessStartTimeComparator());
            } else if (sortOrder == 1) {
                Collections.sort(mAppList, new CpuUsageComparator());
            } else if (sortOrder == 2) {
                Collections.sort(mAppList, new MemoryUsageComparator());
            } else if (sortOrder == 3) {
                Collections.sort(mAppList, new AlphaComparator());
            }
        } catch (Exception e) {
            Log.v(TAG, "sort() exception", e);
        }
    }

    /**
     * Stores the sort order (0 to 3) in preferences.
     */
    public void setSortOrder(int sortOrder) {
        // The accepted range 0..3 matches the branches in sort().
        if (sortOrder < 0 || sortOrder > 3) {
            throw new IllegalArgumentException();
        }
        Utils.setIntPref(mContext, "runningAppList_sort_order", sortOrder);
    }

    /**
     * Reads the sort order from preferences, defaulting to 0.
     */
    public int getSortOrder() {
        // When nothing has been stored, the result is 0, which is process start time order.
        return Utils
                .getIntPref(mContext, "runningAppList_sort_order", 0);
    }

}
