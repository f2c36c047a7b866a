package com.ali.user.mobile.utils;

import android.content.Context;

import com.ali.user.mobile.core.log.AliUserLog;

/** Security checks around a login. */
public class SecurityUtil {

    /**
     * Asks for a trojan check before the account's password is sent. The app has no anti-trojan
     * engine here, so the request is only logged.
     */
    public static void startAntiTrojan(String account, Context context) {
        AliUserLog.d("SecurityUtil", "anti-trojan check requested for a login of " + AccountUtil.hideAccount(account));
    }
}
