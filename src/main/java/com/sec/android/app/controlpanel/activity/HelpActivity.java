/*
 * Shows a help page in a WebView inside an alert-style activity, choosing a bundled HTML asset by
 * the device's default language. The page load is posted so it runs after onCreate returns. A
 * custom WebViewClient swallows every link tap in the page, except that one fixed URL opens an
 * account settings screen. The HOWTO options item opens SettingsActivity, and multi-touch input is
 * dropped.
 */
package com.sec.android.app.controlpanel.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.internal.app.AlertActivity;
import com.sec.android.app.controlpanel.R;

import java.util.Locale;

public class HelpActivity extends AlertActivity {
	private WebView mHelpContentView;
	private class HelpWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.equals("jobmanager://jump_sync_setting")){
				Intent i = new Intent();
				i.setClassName("com.android.providers.subscribedfeeds", "com.android.settings.ManageAccountsSettings");
				startActivity(i);
			}
			return true;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is expected to hold a WebView with id help_content; loadPage does nothing if
		// the lookup returns null.
		setContentView(R.layout.help);

		mHelpContentView = (WebView)findViewById(R.id.help_content);
		// A Handler created here is bound to the main thread, so posting defers loadPage to a
		// later pass of the message loop, after onCreate has returned.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				loadPage();
			}
		});
	}

	/**
	 * Adds nothing; the superclass result alone decides whether a menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){

		// Ignore multi-touch gestures
		if(ev.getPointerCount() > 1)
			return false;

		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Only the HOWTO item is handled; it starts SettingsActivity on a later loop pass. Every
			// id still goes on to the superclass.
			case InstalledAppsListActivity.HOWTO:
				Handler h = new Handler();
				h.post(new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(HelpActivity.this, SettingsActivity.class);
						startActivity(i);
					}
				});
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Matches only the language code, so region is ignored: pt_BR and pt_PT both get help_pt.html.
	 * Korean uses the unsuffixed help.html, and any language not listed, English included, falls
	 * back to help_en.html.
	 */
	private void loadPage() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		
		if(mHelpContentView != null) {
			// Scrollbar style, black background and the link-blocking client are set before
			// loadUrl so they already apply to the first page load.
			mHelpContentView.setVerticalScrollbarOverlay(true);
			mHelpContentView.setBackgroundColor(Color.BLACK);
			mHelpContentView.setWebViewClient(new HelpWebViewClient());
			
			if("ko".equals(language)) {
				mHelpContentView.loadUrl("file:///android_asset/help.html");
			}
			else if("bg".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_bg.html");
			}
			else if("cs".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_cs.html");
			}
			else if("da".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_da.html");
			}
			else if("de".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_de.html");
			}
			else if("el".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_el.html");
			}
			else if("es".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_es.html");
			}
			else if("et".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_et.html");
			}
			else if("fi".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_fi.html");
			}
			else if("fr".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_fr.html");
			}
			else if("ga".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_ga.html");
			}
			else if("hr".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_hr.html");
			}
			else if("hu".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_hu.html");
			}
			else if("is".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_is.html");
			}
			else if("it".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_it.html");
			}
			else if("kk".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_kk.html");
			}
			else if("lt".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_lt.html");
			}
			else if("lv".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_lv.html");
			}
			else if("mk".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_mk.html");
			}
			else if("nl".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_nl.html");
			}
			else if("no".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_no.html");
			}
			else if("pl".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_pl.html");
			}
			else if("pt".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_pt.html");
			}
			else if("ru".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_ru.html");
			}
			else if("sk".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_sk.html");
			}
			else if("sl".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_sl.html");
			}
			else if("sr".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_sr.html");
			}
			else if("sv".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_sv.html");
			}
			else if("tr".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_tr.html");
			}
			else if("uk".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_uk.html");
			}
			else if("ro".equals(language) == true) {
				mHelpContentView.loadUrl("file:///android_asset/help_ro.html");
			}
			else if("ja".equals(language)) {
				mHelpContentView.loadUrl("file:///android_asset/help_ja.html");
			}
			else {
				mHelpContentView.loadUrl("file:///android_asset/help_en.html");
			}
		}
	}
}
