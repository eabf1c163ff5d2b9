/*
 * Stand-in for the vendor framework's TwTabActivity, which no registry serves: the platform's
 * TabActivity whose content is a TwTabHost with the ids that TabActivity looks up (tabhost, tabs,
 * tabcontent); getTabHost() returns that host.
 */
package com.sec.android.touchwiz.widget;

import android.app.TabActivity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabWidget;

public class TwTabActivity extends TabActivity {
	private TwTabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTabHost = new TwTabHost(this);
		mTabHost.setId(android.R.id.tabhost);
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		TabWidget tabs = new TabWidget(this);
		tabs.setId(android.R.id.tabs);
		FrameLayout content = new FrameLayout(this);
		content.setId(android.R.id.tabcontent);
		column.addView(tabs);
		column.addView(content);
		mTabHost.addView(column);
		setContentView(mTabHost);
	}

	@Override
	public TwTabHost getTabHost() {
		return mTabHost;
	}
}
