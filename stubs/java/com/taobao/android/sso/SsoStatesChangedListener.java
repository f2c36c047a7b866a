package com.taobao.android.sso;

/** Stand-in for the single-sign-on SDK's listener of shared log-ins and log-outs. */
public interface SsoStatesChangedListener {
    void onSsoLogin(String username, String extra);

    void onSsoLogout(String username, String extra);
}
