/*
 * Stand-in for the vendor framework's CscFeature (the device's customer-specific feature
 * configuration), which no registry serves. A feature's configured value is the system property
 * of the same name; a feature with none configured gives "".
 */
package com.sec.android.app;

public class CscFeature {
	private static final CscFeature instance = new CscFeature();

	public static CscFeature getInstance() {
		return instance;
	}

	public String getString(String name) {
		return System.getProperty(name, "");
	}
}
