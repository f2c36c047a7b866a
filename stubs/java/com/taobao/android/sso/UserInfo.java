package com.taobao.android.sso;

/** Stand-in for the single-sign-on SDK's shared account: its token, account type and nick. */
public class UserInfo {
    public String mSsoToken;
    public String mAccountType;
    public String mNick;
}
