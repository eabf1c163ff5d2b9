/*
 * Stand-in for the vendor framework's TwTabHost, which no registry serves: the platform's TabHost.
 */
package com.sec.android.touchwiz.widget;

import android.content.Context;
import android.widget.TabHost;

public class TwTabHost extends TabHost {
	public TwTabHost(Context context) {
		super(context);
	}
}
