package com.ali.user.mobile.login;

import com.alipay.aliusergw.biz.shared.processer.login.UnifyLoginRes;

/**
 * The app's part in a login: it is told of each step and lets the SDK go on by calling the
 * finish caller's notifyPacelable.
 */
public interface OnLoginCaller {

    /** The gateway answered (any code); called before the SDK handles the answer. */
    void filterLogin(UnifyLoginRes loginRes, AbsNotifyFinishCaller finishCaller);

    /** The login succeeded and the SDK is about to report it. */
    void postFinishLogin(UnifyLoginRes loginRes, AbsNotifyFinishCaller finishCaller);

    void failLogin(AbsNotifyFinishCaller finishCaller);

    void cancelLogin(AbsNotifyFinishCaller finishCaller);

    /** Whether a single-sign-on login is added to the login history. */
    boolean isSaveHistory();
}
