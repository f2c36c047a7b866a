/*
 * Saves and reads the config token string under key "token" in the private SharedPreferences file
 * "configcontainer_token".
 */
package com.taobao.wswitch.util;

import android.content.Context;
import android.content.SharedPreferences;

import mtopsdk.common.util.StringUtils;

/**
 * 配置令牌的存储管理
 */
public class ConfigTokenStore {

    public static void saveConfigToken(Context context, String tokenString) {
        // A null context or an empty token is ignored, so this method cannot clear a saved token.
        if (context == null || StringUtils.isEmpty(tokenString)) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("configcontainer_token",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", tokenString);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public static String getConfigToken(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences("configcontainer_token",
                Context.MODE_PRIVATE);
        // Returns null when no token has been saved.
        String token = preferences.getString("token", null);
        return token;
    }

}
