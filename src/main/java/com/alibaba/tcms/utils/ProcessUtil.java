/*
 * Finds the name of the running process and of the app's main process. The first matches its own
 * pid against ActivityManager's list of running processes; the second asks the PackageManager
 * which activity handles the MAIN action in this package and reads that activity's process name.
 */
package com.alibaba.tcms.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class ProcessUtil {
    private static final String TAG = "ProcessUtil";

    /**
     * 获取当前进程 的 名字
     *
     * @return 进程名
     */
    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns an empty string when the service or the process list is missing, but null when
        // the list has no entry for this pid, so callers must handle both.
        if (null == activityManager) {
            return "";
        }
        List<ActivityManager.RunningAppProcessInfo> infos = activityManager.getRunningAppProcesses();
        if (null != infos) {
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        } else {
            return "";
        }
        return null;
    }

    /**
     * 获取主进程的名字
     */
    public static String getMainProcessName(Context context) {
        Intent mainIntent = new Intent("android.intent.action.MAIN");
        String packageName = context.getPackageName();
        Log.i(TAG, "current context packageName:" + packageName);

        mainIntent.setPackage(packageName);

        ResolveInfo info = context.getPackageManager().resolveActivity(mainIntent, PackageManager.GET_RESOLVED_FILTER);
        String processName = null;
        if (null != info && null != info.activityInfo) {
            processName = info.activityInfo.processName;
        }

        // Falls back to the package name when no activity resolves, its process name is empty, or
        // it contains system.
        if (TextUtils.isEmpty(processName) || processName.contains("system")) {
            processName = context.getPackageName();
        }
        return processName;
    }
}
