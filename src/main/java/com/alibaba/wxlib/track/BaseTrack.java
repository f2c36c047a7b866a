package com.alibaba.wxlib.track;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.alibaba.wxlib.util.SysUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps tracked events on the device, one line each ("time eventId level detail") in track.log
 * under WXIM_CACHE/track on external storage (else under the app's files dir), where the log
 * uploader picks them up. A file past 512 KB is started afresh.
 */
public class BaseTrack {
	private static final String TAG = "BaseTrack";
	private static final long MAX_FILE_BYTES = 512 * 1024;
	private static final BaseTrack instance = new BaseTrack();

	private BaseTrack() {
	}

	public static BaseTrack getInstance() {
		return instance;
	}

	/** The folder of the track log, or null when there is nowhere to keep it. */
	public File getTrackDir() {
		File dir;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WXIM_CACHE/track");
		} else {
			Context app = SysUtil.mApp;
			if (app == null) {
				return null;
			}
			dir = new File(app.getFilesDir(), "track");
		}
		dir.mkdirs();
		return dir;
	}

	public synchronized void commitLowEvent(String eventId, int level, String detail) {
		File dir = getTrackDir();
		if (dir == null) {
			return;
		}
		File file = new File(dir, "track.log");
		String line = System.currentTimeMillis() + "\t" + eventId + "\t" + level + "\t"
				+ String.valueOf(detail).replace('\n', ' ') + "\n";
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file, file.length() < MAX_FILE_BYTES);
			out.write(line.getBytes("UTF-8"));
		} catch (IOException e) {
			// not through BaseLog: its errors come back here
			Log.w(TAG, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
