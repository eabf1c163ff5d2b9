package com.sec.android.app.controlpanel.activity;

import android.app.Activity;

/**
 * The settings screen that the handlers of menu id 13 start.
 */
public class SettingsActivity extends Activity {
}
