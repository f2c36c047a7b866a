/*
 * Names the folder of logcat captures and lets callers upload files from it. External storage is
 * used when it is mounted, and also when no app context is known yet. Otherwise the folder is
 * "logcat" under the app's files dir.
 */
package com.alibaba.tcms.track.operator;

import android.content.Context;
import android.os.Environment;

import com.alibaba.tcms.service.TCMSService;

import java.io.File;

/**
 * The logcat captures that PushLog.runLogcat writes (ALIPUSH_CACHE/logcat), pulled on a remote
 * command.
 */
public class LogClickedOperator extends LogFileOperator {
	private static final LogClickedOperator instance = new LogClickedOperator();

	private LogClickedOperator() {
	}

	public static LogClickedOperator getInstance() {
		return instance;
	}

	@Override
	public File getLogFileDir() {
		Context context = TCMSService.getAppContext();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || context == null) {
			return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ALIPUSH_CACHE/logcat");
		}
		return new File(context.getFilesDir(), "logcat");
	}

	/**
	 * This exposes the inherited upload and discards whether every file was taken.
	 */
	public void uploadFile(File[] files) {
		upload(files);
	}
}
