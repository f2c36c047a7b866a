package com.ali.user.mobile.utils;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/** URL query text to a Bundle of strings. */
public class BundleUtil {

    /** "a=1&b=x%20y" -> {a: "1", b: "x y"}; null or "" -> an empty Bundle. */
    public static Bundle serialBundle(String query) {
        Bundle bundle = new Bundle();
        if (TextUtils.isEmpty(query)) {
            return bundle;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = Uri.decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!TextUtils.isEmpty(key)) {
                bundle.putString(key, eq < 0 ? "" : Uri.decode(pair.substring(eq + 1)));
            }
        }
        return bundle;
    }
}
