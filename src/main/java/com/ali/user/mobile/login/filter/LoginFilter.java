package com.ali.user.mobile.login.filter;

import com.alipay.aliusergw.biz.shared.processer.login.UnifyLoginRes;

/** Handles a gateway answer; true when the login does not go on (not signed in). */
public interface LoginFilter {
    boolean filter(UnifyLoginRes loginRes);
}
