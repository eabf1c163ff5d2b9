package com.sec.android.app.controlpanel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sec.android.app.controlpanel.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	/**
	 * Locale taken when the test object is built; restoreLocale sets it back so that later tests
	 * do not run in the last language opened here.
	 */
	private final Locale original = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(original);
	}

	private static WebView open(String language) {
		Locale.setDefault(new Locale(language));
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// Idles the main looper so that work the activity posted during setup has run before its
		// WebView is read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.findViewById(R.id.help_content);
	}

	/** The asset behind a file:///android_asset/ page, which must exist. */
	private static String asset(WebView view) throws Exception {
		// Strips the asset URL prefix, so a URL ending in help_en.html gives the name
		// help_en.html. Opening the asset throws if no such file is packaged, which fails the
		// test.
		String name = view.getUrl().substring("file:///android_asset/".length());
		try (InputStream in = view.getContext().getAssets().open(name)) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void showsTheEnglishPageWhoseSyncLinkOpensAccountSettings() throws Exception {
		WebView view = open("en");
		assertEquals("file:///android_asset/help_en.html", view.getUrl());
		assertTrue(asset(view).contains("href=\"jobmanager://jump_sync_setting\""));

		HelpActivity activity = (HelpActivity) view.getContext();
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "jobmanager://jump_sync_setting"));
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.providers.subscribedfeeds", settings.getComponent().getPackageName());
		assertEquals("com.android.settings.ManageAccountsSettings", settings.getComponent().getClassName());
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void everyPageItCanLoadExists() throws Exception {
		String[] languages = { "ko", "bg", "cs", "da", "de", "el", "es", "et", "fi", "fr", "ga", "hr", "hu", "is", "it",
				"kk", "lt", "lv", "mk", "nl", "no", "pl", "pt", "ru", "sk", "sl", "sr", "sv", "tr", "uk", "ro", "ja", "zu" };
		for (String language : languages) {
			WebView view = open(language);
			// ko expects help.html and zu falls back to help_en.html; every other listed language
			// expects help_<language>.html.
			String expected = language.equals("ko") ? "help.html"
					: language.equals("zu") ? "help_en.html" : "help_" + language + ".html";
			assertEquals("file:///android_asset/" + expected, view.getUrl());
			assertTrue(expected, asset(view).contains("jobmanager://jump_sync_setting"));
		}
	}
}
