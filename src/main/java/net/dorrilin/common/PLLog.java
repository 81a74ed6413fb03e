/*
 * Static logging helpers that tag each message with the app's package name and log only when that
 * package's BuildConfig.DEBUG is true. The flag is read by reflection on the first call.
 */
package net.dorrilin.common;

import android.util.Log;

/**
 * Logging helper; logs only when the app's BuildConfig.DEBUG is set.
 */
public class PLLog {
	/**
	 * Null until the first log call runs setup; after that it is true or false, so the reflection
	 * runs only once.
	 */
	private static Boolean enabled = null;
	
	private static String packageName;
	
	public static void error(String str) {
		if (enabled == null) {
			setup();
		}
		if (enabled) {
			Log.e(PLLog.packageName, str);
		}
	}
	
	public static void debug(String str) {
		if (enabled == null) {
			setup();
		}
		if (enabled) {
			Log.d(PLLog.packageName, str);
		}
	}
	
	public static void printStackTrace(Exception e) {
		if (enabled == null) {
			setup();
		}
		if (enabled) {
			Log.e(PLLog.packageName, null, e);
		}
	}
	
	/**
	 * Reads the DEBUG flag from the app's BuildConfig class.
	 */
	private static void setup() {
		packageName = PLApplication.getContext().getPackageName();
		try {
			Class<?> c = Class.forName(packageName + ".BuildConfig");
			enabled = c.getField("DEBUG").getBoolean(null);
		} catch (Exception e) {
			Log.e(packageName, "Unable to find BuildConfig class in package. Logging disabled.");
			enabled = false;
		}
	}
}
