/*
 * Crash handler that, once installed, writes device details and the stack trace of any uncaught
 * exception to a timestamped log file on external storage. One shared instance is used. init must
 * run first so the handler holds a Context and the handler that was the default before it. On each
 * crash the optional callback runs first. Package and Build details are then gathered into the
 * deviceInfo map and written with the stack trace, and an OutOfMemoryError also triggers a heap
 * dump.
 */
package com.alibaba.easytest.Util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 
 * WXCrashHandler is implement of
 * {@linkplain Thread.UncaughtExceptionHandler}
 * 
 * When crash occurs, it saves device information and the stack trace to a
 * log file.
 */
public class WXCrashHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = "CrashHandler";

	/**
	 * system defaultUncaughtExceptionHandler
	 */
	private Thread.UncaughtExceptionHandler systemHandler;

	/**
	 * <span>sigleton:WXCrashHandler</span> <br/>
	 * 
	 */
	private static WXCrashHandler instance = new WXCrashHandler();

	/**
	 * devideInfo
	 */
	private Map<String, String> deviceInfo = new HashMap<String, String>();

	/**
	 * Set by init and used by handleCrash; without init there is no context to read package info
	 * from.
	 */
	private Context context;

	private WXCrashCallBack crashCallBack;

	private WXCrashHandler() {
	}

	public void setCrashCallBack(WXCrashCallBack callBack) {
		this.crashCallBack = callBack;
	}

	public interface WXCrashCallBack {
		public void onCrash(Thread thread, Throwable throwable);
	}

	/**
	 * Both paths are computed once at class load from the external storage directory.
	 */
	public static final String CRASH_LOG_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/easytest/crash";

	public static final String DUMP_HEAP_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/easytest/heap";

	public static WXCrashHandler getInstance() {
		return instance;
	}

	/**
	 * (perform initiation) init:(). <br/>
	 * 
	 * @param context
	 */
	public void init(Context context) {
		// Saves the previous default handler before replacing it, so crashes can still be passed
		// on to it.
		this.context = context;
		this.systemHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/*
	 * (non-Javadoc)uncaughtException
	 * 
	 * @see
	 * java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang
	 * .Thread, java.lang.Throwable)
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {

		if (crashCallBack != null) {
			crashCallBack.onCrash(thread, throwable);
		}

		// handleCrash returns false on every path, so the log is written and then the previous
		// handler receives the crash. The three-second sleep only runs when no previous handler
		// was saved.
		if (handleCrash(throwable) || systemHandler == null) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				AppLogger.getLogger().e(TAG, "error : " + e);
			}
		} else {
			systemHandler.uncaughtException(thread, throwable);
		}

	}

	private boolean handleCrash(Throwable ex) {
		if (ex == null) {
			return false;
		}
		collectDeviceInfo(context);
		saveCrashLog(ex);
		return false;
	}

	/**
	 * collectDeviceInfo:(). <br/>
	 * collect device info
	 * @param context
	 */
	public void collectDeviceInfo(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", pi.versionName);
				deviceInfo.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			AppLogger.getLogger().e(TAG,
					"an error occured when collect package info" + e);
		}
		// Every declared field of Build is read with a null target, which works for static fields.
		// Any field whose read or toString throws is logged and skipped, so the rest are still
		// collected. Entries stay in the map across crashes, with later values replacing earlier
		// ones.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
				AppLogger.getLogger().e(TAG,
						field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				AppLogger.getLogger().e(TAG,
						"an error occured when collect crash info" + e);
			}
		}
	}

	private File saveCrashLog(Throwable ex) {

		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + "\n");
		}
		
		// dump heap information
		if (ex instanceof OutOfMemoryError) {
			// The heap is dumped only for OutOfMemoryError, into a file named with the current
			// millisecond time. Any failure here is printed and does not stop the log write.
			try {
				File dump = new File(DUMP_HEAP_PATH);
				if (!dump.exists()) {
					dump.mkdirs();
				}

				Debug.dumpHprofData(DUMP_HEAP_PATH
						+ File.separator
						+ "heap_"
						+ System.currentTimeMillis());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		// Each cause in the chain is appended after the main trace.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		sb.append(result);

		try {
			// The stamp subtracts the default zone's raw offset and adds 28,800,000 ms (eight
			// hours) before formatting in the default zone.
			long timeStamp = Calendar.getInstance().getTimeInMillis()
					- TimeZone.getDefault().getRawOffset();
			String timedate = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS",
					Locale.getDefault()).format(new Date(timeStamp
					+ (long) 28800000));
			String fileName = "easytestcrashdump_" + timedate + ".log";

			// The file is written only when external storage is mounted. Otherwise, or when
			// writing fails, the method returns null.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String path = CRASH_LOG_PATH;
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				FileOutputStream fos = new FileOutputStream(path
						+ File.separator + fileName);
				try {
					fos.write(sb.toString().getBytes());
				} finally {
					fos.close();
				}

				return new File(path, fileName);
			}
		} catch (Exception e) {
			AppLogger.getLogger().e(TAG,
					"an error occured while writing file..." + e);
		}
		
		return null;
	}

}
