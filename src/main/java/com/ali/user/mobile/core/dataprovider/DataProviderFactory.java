package com.ali.user.mobile.core.dataprovider;

import android.content.Context;

/** Holds the app's data provider, which the app sets at start before any login. */
public class DataProviderFactory {

    private static IDataProvider sDataProvider;

    public static void setDataProvider(IDataProvider dataProvider) {
        sDataProvider = dataProvider;
    }

    public static IDataProvider getDataProvider() {
        return sDataProvider;
    }

    public static Context getApplicationContext() {
        return sDataProvider.getContext().getApplicationContext();
    }
}
