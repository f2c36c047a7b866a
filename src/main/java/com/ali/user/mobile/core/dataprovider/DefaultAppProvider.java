package com.ali.user.mobile.core.dataprovider;

import android.content.Context;
import android.provider.Settings;

/**
 * The SDK's defaults for an app; an app extends it and overrides what differs (see the demo's
 * TaobaoAppProvider and B2BAppProvider).
 */
public class DefaultAppProvider implements IDataProvider {

    private final Context mContext;

    public DefaultAppProvider(Context context) {
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public String getAppId() {
        return "TAOBAO";
    }

    /** Not configured by default. */
    @Override
    public String getTTID() {
        return "";
    }

    @Override
    public String getDeviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Not configured by default. */
    @Override
    public String getAppkey() {
        return "";
    }

    /** The site the accounts belong to; 0 is Taobao. */
    public int getSite() {
        return 0;
    }

    @Override
    public int getEnvType() {
        return 1;
    }

    public boolean isUnitDeploy() {
        return false;
    }

    @Override
    public boolean needSsoLogin() {
        return false;
    }

    @Override
    public boolean needSsoLoginPage() {
        return false;
    }

    public boolean isAppDebug() {
        return false;
    }

    /** True hides the login page's "forgot password" link. */
    public boolean isFindPWDDegrade() {
        return false;
    }
}
