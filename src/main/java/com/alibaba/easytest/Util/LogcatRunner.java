package com.alibaba.easytest.Util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the device's logcat writing into rotating files (easytest/logcat/logcat.log on the SD
 * card, else the app's files folder): runLogcat starts it when it is not running and does nothing
 * while it is, so it can be called as often as one likes.
 */
public class LogcatRunner {

	/** The device's logcat; on a machine without it nothing is started. */
	private static final String LOGCAT = "/system/bin/logcat";

	private static Process logcat;

	public static synchronized void runLogcat(Context context) {
		if (logcat != null && isAlive(logcat)) {
			return;
		}
		File folder;
		if (StorageUtil.ExistSDCard()) {
			folder = new File(Environment.getExternalStorageDirectory(), "easytest/logcat");
		} else {
			folder = new File(context.getFilesDir(), "logcat");
		}
		if (!folder.exists() && !folder.mkdirs()) {
			AppLogger.getLogger().e("logcat folder not made: " + folder);
			return;
		}
		try {
			// 10 files of 2 MB each, the oldest dropped
			logcat = new ProcessBuilder(LOGCAT, "-v", "threadtime", "-f",
					new File(folder, "logcat.log").getPath(), "-r", "2048", "-n", "10")
					.redirectErrorStream(true).start();
		} catch (IOException e) {
			logcat = null;
			AppLogger.getLogger().e("logcat not started: " + e.getMessage());
		}
	}

	private static boolean isAlive(Process process) {
		try {
			process.exitValue();
			return false;
		} catch (IllegalThreadStateException e) {
			return true;
		}
	}
}
