package com.ali.user.mobile.utils;

import android.content.Context;

import com.ali.user.mobile.core.log.AliUserLog;

/** The login pages' user-action log. */
public class MonitorUtil {

    /** Logs one action ("login", "dropdown" ...) on one view; the account is masked. */
    public static void writeLog(String action, String view, String account, Context context) {
        AliUserLog.d("MonitorUtil", action + " on " + view
                + (account == null ? "" : " by " + AccountUtil.hideAccount(account)));
    }
}
