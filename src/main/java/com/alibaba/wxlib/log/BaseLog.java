/*
 * Wraps Android logging behind a static minimum level and starts logcat capture into rotating
 * files. Each level method logs only when the stored level is at or below its own and the message
 * is non-empty. Both error methods also report to the tracking singleton before that check, so
 * errors are tracked whatever the level. The logcat path picks a folder, prunes old files, then
 * launches a shell process.
 */
package com.alibaba.wxlib.log;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wxlib.track.BaseTrack;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseLog {
	public final static int DEBUG = 3;
	public final static int SPECIAL_LEVEL = 255;
	/**
	 * Lower values let more levels through: DEBUG (3) passes debug and above, while SPECIAL_LEVEL
	 * (255) is above every Android level and silences all output.
	 */
	private static int sLevel = DEBUG;

	public static void initLogLevel(int nLevel) {
		sLevel = nLevel;
	}

	/**
	 * Returns the Android Log result when written, otherwise 0, which also covers an empty or null
	 * message.
	 */
	public static int d(String tag, String msg) {
		if (sLevel <=  DEBUG) {
			if (!TextUtils.isEmpty(msg)) {
				return Log.d(tag, msg);
			}
		} 
		return 0;
	}

	public static int d(String tag, String msg, Throwable tr) {
		if (sLevel <=  DEBUG) {
			if (!TextUtils.isEmpty(msg)) {
				return Log.d(tag, msg, tr);
			}
		}
		return 0;
	}

	public static int e(String tag, String msg) {
		// Tracking runs before the level check, so the event is committed even when logcat output
		// is suppressed.
		BaseTrack.getInstance().commitLowEvent("EVENT_ERROR", 2, msg);
		if (sLevel <= Log.ERROR) {
			if (!TextUtils.isEmpty(msg)) {
				return Log.e(tag, msg);
			}
		}
		return 0;
	}

	public static int e(String tag, Throwable tr) {
		return e(tag, "", tr);
	}

	/**
	 * Tracks the message followed by the full stack trace text, then writes to logcat under the
	 * same level rule as the two-argument form.
	 */
	public static int e(String tag, String msg, Throwable tr) {
		StringWriter sw = null;
		try {
			sw = new StringWriter();
			if (!TextUtils.isEmpty(msg)) {
				sw.write(msg + " ");
			}
			
			PrintWriter pw = new PrintWriter(sw);
			tr.printStackTrace(pw);
			String detail = sw.toString();
			BaseTrack.getInstance().commitLowEvent("EVENT_ERROR", 2, detail);


		} catch (Exception e) {
			Log.e("crashHandler", e.getMessage());
		} finally {
			try {
				sw.close();
			} catch (IOException e) {
			}
		}

		if (sLevel <= Log.ERROR) {
			// Unlike the other methods, a throwable alone is enough to log here, since e(tag, tr)
			// passes an empty message.
			if (!TextUtils.isEmpty(msg) || tr != null) {
				return Log.e(tag, msg, tr);
			}
		}
		return 0;
	}

	public static int i(String tag, String msg) {
		if (sLevel <= Log.INFO) {
			if (!TextUtils.isEmpty(msg)) {
				return Log.i(tag, msg);
			}
		} 
		return 0;
	}

	public static int v(String tag, String msg) {
		if (sLevel <= Log.VERBOSE) {
			if (!TextUtils.isEmpty(msg)) {
				return Log.v(tag, msg);
			}
		} 
		return 0;
	}

	/**
	 * 警告
	 * 
	 * @param tag
	 * @param msg
	 * @param throwable
	 * @return
	 */
	public static int w(String tag, String msg, Throwable throwable) {
		if (sLevel <= Log.WARN) {
			if (!TextUtils.isEmpty(msg)) {
				return Log.w(tag, msg, throwable);
			}
		} 
		return 0;
	}

	/**
	 * 警告
	 * 
	 * @param tag
	 * @param msg
	 * @return
	 */
	public static int w(String tag, String msg) {
		if (sLevel <= Log.WARN) {
			if (!TextUtils.isEmpty(msg)) {
				return Log.w(tag, msg);
			}
		} 
		return 0;
	}
	


	/**
	 * No message check, because only the throwable is logged.
	 */
	public static int w(String tag, Throwable throwable) {
		if (sLevel <= Log.WARN) {
			return Log.w(tag, throwable);
		}
		return 0;
	}
	
	// Starts logcat writing into a rotating log folder; returns the folder path and file prefix.
	private static String[] writeLogcat(Context context,boolean flag){
		long stop = 0;
		stop = System.currentTimeMillis();
		File folder;
		// Uses WXIM_CACHE/logcat on mounted external storage, otherwise a logcat folder under the
		// app's files directory.
		String state = Environment.getExternalStorageState();
		if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
			String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			String logcatPath = sdCardPath + "/WXIM_CACHE";
			File logcatFile = new File(logcatPath);
			if (!logcatFile.exists()) {
				logcatFile.mkdir();
			}
			folder = new File(logcatFile.getAbsolutePath() + File.separator + "logcat");
			if (!folder.exists()) {
				folder.mkdirs();
			}
		} else {
			String logcatPath = context.getFilesDir().getAbsolutePath() + File.separator
			        + "logcat";
			folder = new File(logcatPath);
			if (!folder.exists()) {
				folder.mkdir();
			}
		}
		
		String carshType =" ";
		// With -t logcat dumps the most recent 10000 lines and exits, so this mode waits for it;
		// without it logcat keeps running in the background.
		if(!flag){
			carshType=" -t 10000 ";
		}
		
		String shellCommand = "logcat "+carshType+"-f ";
		List<String> shell = new ArrayList<String>();
		shell.add("sh");
		shell.add("-c");
		String filePrefix = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(stop));
		if (folder != null) {
			File[] logFile = folder.listFiles();
			// Files are sorted oldest first so the oldest are removed; with 13 files, 3 are
			// deleted, leaving 10.
			if(logFile!=null&&logFile.length>MAX_LOGAT_FILES){
				sort(logFile);
				
				// Delete the oldest files so only MAX_LOGAT_FILES remain
				int k = logFile.length-MAX_LOGAT_FILES;
				for (int i = 0; i < k; i++) {
					if(logFile[i]!=null) logFile[i].delete();
				}
			}
			
			shellCommand +=folder.getPath() + System.getProperty("file.separator")
			        + "%s -v threadtime  -s *:* -n 10 -r 2048";
			// The %s placeholder becomes the timestamp prefix, so each run starts its own file
			// set.
			shellCommand = String.format(shellCommand,filePrefix);
			shell.add(shellCommand);
			try {
				ProcessBuilder builder = new ProcessBuilder(shell);
				Process exec = builder.start();
				if(!flag){
					exec.waitFor();
				}		
			} catch (IOException e) {
				Log.e("DEBUG", e.getMessage());
				return null;
			} catch (InterruptedException e) {
				Log.e("DEBUG", e.getMessage());
				return null;
			}
		}
		// Returns null if starting or waiting on the process fails.
		return new String[] { folder.getPath(), filePrefix };
	}
	
	public static void runLogcat(Context context) {		
		// Continuous mode: the process is started and not waited on.
		writeLogcat(context,true);
	}

	// Bubble sort by last-modified time, oldest first; null entries are not moved.
    private static void sort(File[] objs) {
        // Each pass carries the oldest remaining file down to index i; a null entry stops swaps
        // across it.
        for (int i = 0; i < objs.length; i++) {
        	for (int j = objs.length-1; j > i; j--) {
        		if(objs[j]!=null && objs[j-1]!=null && objs[j].lastModified()<objs[j-1].lastModified() ){
        			File temp = objs[j];
        			objs[j] = objs[j-1];
        			objs[j-1] = temp;
        		}
			}
        	
        }
    }

	private static final int MAX_LOGAT_FILES=10;

}
