/*
 * Serializable map from package name to a snapshot of the app's label and its code and data sizes.
 * put replaces any earlier entry for the same name, and get returns null for unknown names.
 */
package com.sec.android.app.controlpanel;

import java.io.Serializable;
import java.util.HashMap;

public class PackageInfoItemCache implements Serializable{
	
	
	/**
	 * As a non-static inner class, each item holds a reference to its enclosing cache, which Java
	 * serialization writes along with it.
	 */
	public class CachedItem implements Serializable {

		private static final long serialVersionUID = 201010082336L;
		
		private String packageName;
		private String appName;
		private long codeSize;
		private long dataSize;
		
		public CachedItem(String packageName, String appName, long codeSize,
				long dataSize) {
			this.packageName = packageName;
			this.appName = appName;
			this.codeSize = codeSize;
			this.dataSize = dataSize;
		}

		public String getAppName() {
			return appName;
		}
		public long getCodeSize() {
			return codeSize;
		}
		public long getDataSize() {
			return dataSize;
		}
		
		
	}
	
	private static final long serialVersionUID = 201010081830L;
	
	HashMap<String, CachedItem> items = new HashMap<String, CachedItem>();

	public void put(String packageName, String appName, long codeSize, long dataSize) {
		items.put(packageName, new CachedItem(packageName, appName, codeSize, dataSize));
		
	}

	public CachedItem get(String packageName) {
		return items.get(packageName);
	}
	
}
