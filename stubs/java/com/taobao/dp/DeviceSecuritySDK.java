package com.taobao.dp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device security SDK (risk control on the maker's servers). It keeps the login
 * results it is told of in memory and sends nothing.
 */
public class DeviceSecuritySDK {
    private static DeviceSecuritySDK sInstance;
    private final List<String> mLoginResults = new ArrayList<String>();

    public static synchronized DeviceSecuritySDK getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceSecuritySDK();
        }
        return sInstance;
    }

    public void sendLoginResult(String nick) {
        mLoginResults.add(nick);
    }
}
