package com.alibaba.easytest.Util;

import android.util.Log;

/**
 * The app's logger: one shared instance writing to logcat under the tag "easytest", or under
 * the caller's tag.
 */
public class AppLogger {
	private static final String TAG = "easytest";
	private static final AppLogger logger = new AppLogger();

	public static AppLogger getLogger() {
		return logger;
	}

	public void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
