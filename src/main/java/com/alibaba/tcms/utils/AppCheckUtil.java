/*
 * Asks the package manager for the TCMSService component inside the given package.
 */
package com.alibaba.tcms.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.alibaba.tcms.service.TCMSService;

/**
 * Whether an installed package still declares the push service.
 */
public class AppCheckUtil {

    public static boolean isTCMServiceExists(Context context, String packageName) {
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(packageName, TCMSService.class.getName()), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
