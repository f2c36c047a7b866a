package com.ali.user.mobile.core.config;

import com.ali.user.mobile.core.dataprovider.DataProviderFactory;

public class AppIdConfig {

    /** The app id of the app's data provider. */
    public static String currentAppId() {
        return DataProviderFactory.getDataProvider().getAppId();
    }
}
