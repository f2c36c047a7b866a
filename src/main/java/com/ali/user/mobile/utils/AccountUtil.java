package com.ali.user.mobile.utils;

import android.text.TextUtils;

/** Masks accounts that are shown on screen (history). */
public class AccountUtil {

    /**
     * "alice@example.com" -> "ali***@example.com", "13812345678" -> "138****5678",
     * "bob" -> "b***b"; one character stays as it is.
     */
    public static String hideAccount(String account) {
        if (TextUtils.isEmpty(account) || account.length() < 2) {
            return account;
        }
        int at = account.indexOf('@');
        if (at > 0) {
            return account.substring(0, Math.min(3, at)) + "***" + account.substring(at);
        }
        if (account.length() == 11 && TextUtils.isDigitsOnly(account)) {
            return account.substring(0, 3) + "****" + account.substring(7);
        }
        return account.charAt(0) + "***" + account.charAt(account.length() - 1);
    }
}
