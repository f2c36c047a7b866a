package com.ali.user.mobile.core.dataprovider;

import android.content.Context;

/** What the app tells the login SDK about itself (see DefaultAppProvider). */
public interface IDataProvider {

    Context getContext();

    /** The app's id at the gateway, e.g. "TAOBAO". */
    String getAppId();

    String getTTID();

    String getDeviceId();

    String getAppkey();

    /** The environment of the gateways (SSOInit maps it for single sign-on). */
    int getEnvType();

    /** Log in silently with an account that another app on the device shares. */
    boolean needSsoLogin();

    /** Offer a shared account on a confirm page before the login page. */
    boolean needSsoLoginPage();
}
