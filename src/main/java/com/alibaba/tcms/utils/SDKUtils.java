package com.alibaba.tcms.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The app's build flags and its manifest meta-data (appkey, clientsecret).
 */
public class SDKUtils {
    private static final String TAG = SDKUtils.class.getSimpleName();

    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The application meta-data value under key as text, null when there is none. */
    public static String getAppMeta(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            PushLog.e(TAG, e);
            return null;
        }
    }
}
