package com.taobao.wireless.security.sdk;

import android.content.Context;

import com.taobao.wireless.security.sdk.datacollection.IDataCollectionComponent;

/**
 * Stand-in for the security guard SDK (a native engine). Its data collection component keeps the
 * nick it is given in memory and sends nothing.
 */
public class SecurityGuardManager {
    private static SecurityGuardManager sInstance;
    private String mNick;

    public static synchronized SecurityGuardManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SecurityGuardManager();
        }
        return sInstance;
    }

    public IDataCollectionComponent getDataCollectionComp() {
        return new IDataCollectionComponent() {
            @Override
            public boolean setNick(String nick) {
                mNick = nick;
                return true;
            }
        };
    }
}
