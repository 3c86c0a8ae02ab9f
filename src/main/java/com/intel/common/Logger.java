package com.intel.common;

import android.util.Log;

/**
 * Every tag starts with Settings.APP_LOG_TAG; the two-argument overloads append a dash and a
 * suffix.
 */
public class Logger {
	public static void debug(String message) { Log.d(Settings.APP_LOG_TAG, message); }
	public static void error(String message) { Log.e(Settings.APP_LOG_TAG, message); }
	public static void warning(String message) { Log.w(Settings.APP_LOG_TAG, message); }
	
	/**
	 * The suffix is the host's simple class name, e.g. CspAndroid-Storage; host must not be null.
	 */
	public static void debug(String message, Object host) { Log.d(Settings.APP_LOG_TAG + Settings.DASH + host.getClass().getSimpleName(), message); }
	public static void error(String message, Object host) { Log.e(Settings.APP_LOG_TAG + Settings.DASH + host.getClass().getSimpleName(), message); }
	public static void warning(String message, Object host) { Log.w(Settings.APP_LOG_TAG + Settings.DASH + host.getClass().getSimpleName(), message); }
	
	/**
	 * A tag "db" gives "CspAndroid-db".
	 */
	public static void debug(String message, String tag) { Log.d(Settings.APP_LOG_TAG + Settings.DASH + tag, message); }
	public static void error(String message, String tag) { Log.e(Settings.APP_LOG_TAG + Settings.DASH + tag, message); }
	public static void warning(String message, String tag) { Log.w(Settings.APP_LOG_TAG + Settings.DASH + tag, message); }
}
