/*
 * The start (host launcher, not app code): boots the Robolectric host, seeds it with the device of
 * stubs/host/device.csv, starts JobManagerActivity as the launcher icon does and, doing the host's
 * part of embedding a tab, starts the current tab's screen from its tab spec's intent and puts it
 * into the tab content. Prints the visible screen as text and writes a PNG of it.
 *
 *   mvn -q test -Dtest=Start                  the main screen with the saved tab (tab1 at first)
 *   mvn -q test -Dtest=Start -Dscreen=tab3    the main screen with that tab (tab1..tab5)
 *   mvn -q test -Dtest=Start -Dscreen=unused  the unused-apps screen
 */
package com.sec.android.app.controlpanel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.sec.android.app.controlpanel.activity.JobManagerActivity;
import com.sec.android.app.controlpanel.activity.UnusedAppsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Device.seed(Device.load());
		String screen = System.getProperty("screen", "");
		Activity shown;
		if (screen.equals("unused")) {
			shown = Robolectric.buildActivity(UnusedAppsListActivity.class).setup().get();
		} else {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			JobManagerActivity main = Robolectric.buildActivity(JobManagerActivity.class, launcher).setup().get();
			TabHost tabHost = main.getTabHost();
			if (!screen.isEmpty())
				tabHost.setCurrentTabByTag(screen);
			ShadowTabHost host = shadowOf(tabHost);
			for (int i = 1; i <= 5; i++) {
				TextView indicator = new TextView(main);
				indicator.setText(shadowOf(host.getSpecByTag("tab" + i)).getIndicatorLabel());
				indicator.setCompoundDrawablesWithIntrinsicBounds(null,
						shadowOf(host.getSpecByTag("tab" + i)).getIndicatorIcon(), null, null);
				tabHost.getTabWidget().addView(indicator);
			}
			Intent content = shadowOf(host.getCurrentTabSpec()).getContentAsIntent();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> tabClass = (Class<? extends Activity>) Class
					.forName(content.getComponent().getClassName());
			Activity tab = Robolectric.buildActivity(tabClass, content).create().start().postCreate(null).resume().get();
			View screenContent = tab.findViewById(android.R.id.content);
			((ViewGroup) screenContent.getParent()).removeView(screenContent);
			((FrameLayout) main.findViewById(android.R.id.tabcontent)).addView(screenContent);
			System.out.println("Tabs: tab1..tab5, current " + tabHost.getCurrentTabTag());
			shown = main;
		}
		// lets the screen load: its background tasks, and CPU and memory samples over real time
		Device.settle(3000);
		View decor = shown.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		print(decor, "");
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screen-" + (screen.isEmpty() ? "main" : screen) + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("PNG: " + png.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() > 0) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			line.append(" \"").append(((TextView) view).getText()).append('"');
		if (view instanceof WebView)
			line.append(" page ").append(((WebView) view).getUrl());
		if (!view.isEnabled())
			line.append(" (disabled)");
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
