/*
 * Host stand-in for the device's usage provider (a system app that is absent here): answers the
 * last-used URIs that UnusedAppsListActivity queries from the rows in LAST_USED (package name to
 * last-used time). The new form (provider version 2 or more) has the columns id and latest_time
 * ("yyyy-MM-dd HH:mm:ss.SSS"); the old form package_name and max_last_time (milliseconds).
 */
package com.sec.android.app.controlpanel.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UsageProvider extends ContentProvider {
	public static final String PACKAGE = "com.samsung.android.providers.context";
	public static final Map<String, Long> LAST_USED = new HashMap<String, Long>();

	/** Installs the provider package with the given version and registers both authorities. */
	public static void register(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED | ApplicationInfo.FLAG_SYSTEM;
		info.applicationInfo.dataDir = System.getProperty("java.io.tmpdir");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		Robolectric.setupContentProvider(UsageProvider.class, PACKAGE);
		Robolectric.setupContentProvider(UsageProvider.class, PACKAGE + ".profile");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		boolean profile = uri.getAuthority().endsWith(".profile");
		MatrixCursor cursor = new MatrixCursor(profile ? new String[] { "id", "latest_time" }
				: new String[] { "package_name", "max_last_time" });
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		for (Map.Entry<String, Long> row : LAST_USED.entrySet())
			cursor.addRow(new Object[] { row.getKey(),
					profile ? format.format(new Date(row.getValue())) : String.valueOf(row.getValue()) });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
