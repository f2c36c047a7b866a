package com.ali.user.mobile.utils;

public class StringUtil {

    /** True for null, "" and text of only white space. */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }
}
