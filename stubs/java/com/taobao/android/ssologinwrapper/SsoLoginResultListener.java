package com.taobao.android.ssologinwrapper;

import com.taobao.android.sso.UserInfo;

/** Stand-in for the single-sign-on wrapper's result listener. */
public interface SsoLoginResultListener {
    /** The user picked the shared account on the confirm view. */
    void onSsoLoginClicked(UserInfo userInfo);

    void onFailedResult(String code);

    SsoLoginConfirmView onConfirmUIShowed(SsoLoginConfirmView view);
}
