/*
 * Checks that JobManagerActivity builds five tabs, each with its label, an icon and the activity
 * it hosts, and that it starts the remote service by action within this package. It then checks
 * that the current tab survives a restart: onStop stores its tag under activetabString and the
 * next start reopens it. The monitor_widget_start extra overrides this and opens tab1. On a
 * running activity, a new intent with recent_app_dialog_start does the same.
 */
package com.sec.android.app.controlpanel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TabHost;

import com.sec.android.app.controlpanel.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class JobManagerActivityTest {
	/**
	 * Tag, indicator label and content activity class expected for each tab.
	 */
	private static final String[][] TABS = {
			{ "tab1", "Active applications", RunningAppsListActivity.class.getName() },
			{ "tab2", "Downloaded", InstalledAppsListActivity.class.getName() },
			{ "tab3", "RAM", RamUseageActivity.class.getName() },
			{ "tab4", "Summary", SummaryActivity.class.getName() },
			{ "tab5", "Help", HelpActivity.class.getName() } };

	@Test
	public void addsFiveTabsRestoresTheSavedOneAndStartsTheRemoteService() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<JobManagerActivity> controller = Robolectric.buildActivity(JobManagerActivity.class).setup();
		JobManagerActivity activity = controller.get();
		ShadowTabHost host = shadowOf(activity.getTabHost());
		for (String[] tab : TABS) {
			TabHost.TabSpec spec = host.getSpecByTag(tab[0]);
			assertEquals(tab[1], shadowOf(spec).getIndicatorLabel());
			assertNotNull(shadowOf(spec).getIndicatorIcon());
			assertEquals(tab[2], shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		// With no saved tab yet, the first start shows tab1.
		assertEquals("tab1", activity.getTabHost().getCurrentTabTag());

		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("com.sec.android.app.controlpanel.service.REMOTE_SERVICE", service.getAction());
		assertEquals(app.getPackageName(), service.getPackage());

		// onStop saves the current tab, and the next start reopens it
		activity.getTabHost().setCurrentTabByTag("tab4");
		// Pausing and stopping runs onStop, which must store tab4 as the saved tag.
		controller.pause().stop();
		assertEquals("tab4", Utils.getStringPref(app, "activetabString", null));
		JobManagerActivity again = Robolectric.buildActivity(JobManagerActivity.class).setup().get();
		assertEquals("tab4", again.getTabHost().getCurrentTabTag());

		// the widget extra opens the first tab, also on a running activity
		Intent fromWidget = new Intent(app, JobManagerActivity.class).putExtra("monitor_widget_start", true);
		assertEquals("tab1", Robolectric.buildActivity(JobManagerActivity.class, fromWidget).setup().get()
				.getTabHost().getCurrentTabTag());
		// A plain start reopens the saved tab4, so the later switch to tab1 comes only from
		// newIntent.
		ActivityController<JobManagerActivity> running = Robolectric.buildActivity(JobManagerActivity.class).setup();
		assertEquals("tab4", running.get().getTabHost().getCurrentTabTag());
		running.newIntent(new Intent().putExtra("recent_app_dialog_start", true));
		assertEquals("tab1", running.get().getTabHost().getCurrentTabTag());
	}
}
