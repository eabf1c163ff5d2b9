/*
 * Hosts five tabs, each showing its own activity: running apps, installed apps, RAM usage, a
 * summary and help. On creation it starts the package's remote service, builds the tabs and picks
 * one from the launch intent. Launches from the widget or the recent-apps dialog open the
 * running-apps tab; other launches restore the tab saved when the activity last stopped, or the
 * first tab if none was saved.
 */
package com.sec.android.app.controlpanel.activity;

import android.content.Intent;
import android.os.Bundle;

import com.sec.android.app.controlpanel.R;
import com.sec.android.app.controlpanel.Utils;
import com.sec.android.touchwiz.widget.TwTabActivity;
import com.sec.android.touchwiz.widget.TwTabHost;

public class JobManagerActivity extends TwTabActivity {
	private TwTabHost tabHost;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Setting the package makes the service intent resolve only within this app.
		startService(new Intent("com.sec.android.app.controlpanel.service.REMOTE_SERVICE").setPackage(getPackageName()));

		tabHost = getTabHost();
		tabHost.addTab(tabHost
				.newTabSpec("tab1")
				.setIndicator(getResources().getString(R.string.running_pkg_menu),
						getResources().getDrawable(R.drawable.buttonbaricon_process))
				.setContent(new Intent(this, RunningAppsListActivity.class)));

		tabHost.addTab(tabHost
				.newTabSpec("tab2")
				.setIndicator(getResources().getString(R.string.data_menu),
						getResources().getDrawable(R.drawable.buttonbaricon_program_list))
				.setContent(new Intent(this, InstalledAppsListActivity.class)));

		tabHost.addTab(tabHost
				.newTabSpec("tab3")
				.setIndicator(getResources().getString(R.string.ramuseage_menu),
						getResources().getDrawable(R.drawable.buttonbaricon_ramusage))
				.setContent(new Intent(this, RamUseageActivity.class)));

		tabHost.addTab(tabHost
				.newTabSpec("tab4")
				.setIndicator(getResources().getString(R.string.etc_menu),
						getResources().getDrawable(R.drawable.buttonbaricon_colligation))
				.setContent(new Intent(this, SummaryActivity.class)));

		tabHost.addTab(tabHost
				.newTabSpec("tab5")
				.setIndicator(getResources().getString(R.string.help_menu),
						getResources().getDrawable(R.drawable.buttonbaricon_help))
				.setContent(new Intent(this, HelpActivity.class)));

		// Tab selection happens after all tabs exist, so any saved tag can be found.
		switchTabByIntent(getIntent());
	}

	@Override
	protected void onStop() {
		// The current tab's tag is saved so the next launch restores it, and the locale config is
		// recorded.
		Utils.setStringPref(this, "activetabString", tabHost.getCurrentTabTag());
		Utils.writeLocaleConfig(getApplicationContext());
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		// Reselects the tab when an already running instance is launched again.
		switchTabByIntent(newIntent);
		super.onNewIntent(newIntent);
	}

	private void switchTabByIntent(Intent intent) {
		// Both flags choose the running-apps tab; without them the saved tag is used, defaulting
		// to "tab1".
		boolean fromWidget = intent.getBooleanExtra("monitor_widget_start", false);
		boolean fromRecentAppDialog = intent.getBooleanExtra("recent_app_dialog_start", false);
		if (fromWidget) {
			getTabHost().setCurrentTabByTag("tab1");
		} else if (fromRecentAppDialog) {
			getTabHost().setCurrentTabByTag("tab1");
		} else {
			getTabHost().setCurrentTabByTag(Utils.getStringPref(this, "activetabString", "tab1"));
		}
	}
}
