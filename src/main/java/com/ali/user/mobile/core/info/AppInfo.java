package com.ali.user.mobile.core.info;

import android.content.SharedPreferences;

import com.ali.user.mobile.core.dataprovider.DataProviderFactory;

import java.util.UUID;

/**
 * This install's ids that logins send: terminal id (tid), device id for Alipay (apdid) and for
 * Taobao (umid). Each is made once and kept in the app's preferences.
 */
public class AppInfo {

    private static final AppInfo INSTANCE = new AppInfo();

    public static AppInfo getInstance() {
        return INSTANCE;
    }

    public String getTid() {
        return id("tid");
    }

    public String getApdid() {
        return id("apdid");
    }

    public String getUmid() {
        return id("umid");
    }

    private synchronized String id(String key) {
        SharedPreferences sp = DataProviderFactory.getApplicationContext()
                .getSharedPreferences("aliuser_appinfo", 0);
        String id = sp.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(key, id).commit();
        }
        return id;
    }
}
