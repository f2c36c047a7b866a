/*
 * Wraps android.util.Log behind one static level, sLevel, compared with Log priorities from
 * VERBOSE (2) to ERROR (6): a call prints only when its priority is at least sLevel and its
 * message is non-empty, and returns 0 otherwise. Error calls also feed BaseTrack. writeLogcat
 * starts a logcat process that writes the device log to rotating files in a cache folder, pruning
 * the oldest files first; runLogcat is its public entry point.
 */
package com.alibaba.tcms.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.tcms.service.TCMPush;
import com.alibaba.tcms.track.EventTrackManager;
import com.alibaba.wxlib.track.BaseTrack;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * log的辅助工具
 *
 */
public class PushLog {

    /**
     * Most files kept in the logcat folder before a new capture; extras are deleted oldest first.
     */
    private static final int MAX_LOGAT_FILES = 10;
    public static final int DEBUG = 3;
    /**
     * 0xff is above every android.util.Log priority, so this level silences all logcat output;
     * errors are still sent to BaseTrack.
     */
    public static final int SPECIAL_LEVEL = 0xff;
    /**
     * Starts at DEBUG, so debug, info, warn and error print until initLogLevel changes it, while
     * verbose (2) stays silent.
     */
    private static int sLevel = DEBUG;

    public static void initLogLevel(int level) {
        sLevel = level;
        // Keeps TCMPush debug mode in step: 3 or lower turns it on; 4 (INFO) and up, including
        // SPECIAL_LEVEL, turn it off.
        if (sLevel <= DEBUG) {
            TCMPush.setDebug(1);
        } else {
            TCMPush.setDebug(0);
        }
    }

    /**
     * Returns the folder path and the timestamp used as the file name, or null when starting or
     * waiting for the process fails; such a failure is also committed as event 21.
     */
    private static String[] writeLogcat(Context context, boolean isCrash) {
        File cacheDir = null;
        String state = Environment.getExternalStorageState();
        String folderName = "logcat";
        String pathname = null;
        // Prefers ALIPUSH_CACHE/logcat on mounted external storage and falls back to a logcat
        // folder under the app's private files directory.
        if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
            pathname = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ALIPUSH_CACHE";
            File sdCacheDirFile = new File(pathname);
            if (!sdCacheDirFile.exists()) {
                sdCacheDirFile.mkdir();
            }
            pathname = sdCacheDirFile.getAbsolutePath() + File.separator + folderName;
            cacheDir = new File(pathname);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        } else {
            String fileAbsolutePath = context.getFilesDir().getAbsolutePath() + File.separator + folderName;
            cacheDir = new File(fileAbsolutePath);
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
        }

        String size = " ";
        // Outside the crash path, -t 10000 makes logcat dump the latest 10000 lines and exit, so
        // waitFor below returns; the crash path omits it, and the process keeps writing.
        if (!isCrash) {
            size = " -t " + 10000 + " ";
        }

        List<String> progs = new ArrayList<String>();
        progs.add("sh");
        progs.add("-c");

        Process process = null;
        ProcessBuilder pb;

        String dateStr = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
        String logcat = "logcat " + size + "-f ";

        if (cacheDir != null) {
            File[] files = cacheDir.listFiles();
            // Example: with 13 files, sort puts them oldest first and the first 3 are deleted,
            // leaving 10 before the new capture adds another.
            if (files != null && files.length > MAX_LOGAT_FILES) {
                sort(files);
                int remove = files.length - MAX_LOGAT_FILES;
                for (int i = 0; i < remove; i++) {
                    if (files[i] != null) {
                        files[i].delete();
                    }
                }
            }

            // The command becomes logcat -f <folder>/<timestamp> -v threadtime -s *:* -n 10 -r
            // 2048, keeping up to 10 rotated files of 2048 KB each, and runs through sh -c as a
            // single string.
            logcat = String.format(logcat + cacheDir.getPath() + System.getProperty("file.separator")
                    + "%s -v threadtime  -s *:* " + "-n " + 10 + " -r " + 2048, dateStr);
            progs.add(logcat);
        }

        try {
            if (cacheDir != null) {
                pb = new ProcessBuilder(progs);
                process = pb.start();
                // In crash mode the call does not wait, so logcat is still running when this
                // returns.
                if (!isCrash) {
                    process.waitFor();
                }
            }
        } catch (IOException e) {
            Log.e("DEBUG", e.getMessage());
            EventTrackManager.getEventTrack()
                    .commitEvent("21", null, "runLogcatError", e.getMessage(), null,
                            null, true, null);
            return null;
        } catch (InterruptedException e) {
            Log.e("DEBUG", e.getMessage());
            EventTrackManager.getEventTrack()
                    .commitEvent("21", null, "runLogcatError", e.getMessage(), null,
                            null, true, null);
            return null;
        }
        return new String[]{cacheDir.getPath(), dateStr};
    }

    public static void runLogcat(Context context) {
        writeLogcat(context, true);
    }

    /**
     * Bubble sort by lastModified, oldest first, in place; a pair with a null element is left
     * unswapped.
     */
    private static void sort(File[] files) {
        for (int i = 0; i < files.length; i++) {
            for (int k = files.length - 1; k > i; k--) {
                if (files[k] != null && files[k - 1] != null) {
                    if (files[k].lastModified() < files[k - 1].lastModified()) {
                        File f = files[k];
                        files[k] = files[k - 1];
                        files[k - 1] = f;
                    }
                }
            }
        }
    }

    public static int d(String tag, String msg) {
        // An sLevel above 3 or an empty message suppresses output and returns 0; otherwise Log's
        // own result is passed back.
        if (sLevel > DEBUG || TextUtils.isEmpty(msg)) {
            return 0;
        }
        return Log.d(tag, msg);
    }

    public static int d(String tag, String msg, Throwable t) {
        if (sLevel > DEBUG || TextUtils.isEmpty(msg)) {
            return 0;
        }
        return Log.d(tag, msg, t);
    }

    /**
     * The error is sent to BaseTrack before the level check, so it is tracked even when logcat
     * output is suppressed or msg is empty.
     */
    public static int e(String tag, String msg) {
        BaseTrack.getInstance().commitLowEvent("EVENT_ERROR", 2, msg);
        if (sLevel > Log.ERROR || TextUtils.isEmpty(msg)) {
            return 0;
        }
        return Log.e(tag, msg);
    }

    /**
     * With an empty message, the stack trace reaches BaseTrack but is never written to logcat.
     */
    public static int e(String tag, Throwable tr) {
        return e(tag, "", tr);
    }

    /**
     * Builds msg plus a space, then the full stack trace, and commits that text to BaseTrack
     * before the level check; if building it fails, the error is logged under crashHandler
     * instead.
     */
    public static int e(String tag, String msg, Throwable tr) {
        StringWriter localStringWriter = null;
        try {
            localStringWriter = new StringWriter();
            if (!TextUtils.isEmpty(msg)) {
                localStringWriter.write(msg + " ");
            }
            tr.printStackTrace(new PrintWriter(localStringWriter));
            String str = localStringWriter.toString();
            BaseTrack.getInstance().commitLowEvent("EVENT_ERROR", 2, str);

        } catch (Exception e) {
            Log.e("crashHandler", e.getMessage());
        } finally {
            try {
                if (localStringWriter != null) {
                    localStringWriter.close();
                }
            } catch (IOException e) {

            }
        }

        if (sLevel > Log.ERROR || TextUtils.isEmpty(msg)) {
            return 0;
        }
        return Log.e(tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        if (sLevel > Log.INFO || TextUtils.isEmpty(msg)) {
            return 0;
        }
        return Log.i(tag, msg);
    }

    public static int v(String tag, String msg) {
        if (sLevel > Log.VERBOSE || TextUtils.isEmpty(msg)) {
            return 0;
        }
        return Log.v(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (sLevel > Log.WARN || TextUtils.isEmpty(msg)) {
            return 0;
        }
        return Log.w(tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        if (sLevel > Log.WARN || TextUtils.isEmpty(msg)) {
            return 0;
        }
        return Log.w(tag, msg);
    }

    public static int w(String tag, Throwable tr) {
        // Unlike the other methods here, this one has no message to check, so it prints whenever
        // sLevel is 5 or lower.
        if (sLevel > Log.WARN) {
            return 0;
        }
        return Log.w(tag, tr);
    }
}
