package com.ali.user.mobile.login.filter;

import android.graphics.drawable.Drawable;

import com.alipay.aliusergw.biz.shared.processer.login.UnifyLoginRes;

/** A login page's view of the results. */
public interface LoginResultFilter {
    void onSuccess(UnifyLoginRes loginRes);

    void onError(UnifyLoginRes loginRes);

    /** A new check code picture (null when it could not be loaded). */
    void onCheckCodeRefresh(Drawable checkCode);
}
