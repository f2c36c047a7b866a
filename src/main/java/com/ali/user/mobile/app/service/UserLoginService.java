package com.ali.user.mobile.app.service;

import com.ali.user.mobile.login.param.LoginParam;
import com.alipay.aliusergw.biz.shared.processer.login.UnifyLoginRes;

/** The gateway's login calls; each may throw RpcException. */
public interface UserLoginService {

    /** Logs in a Taobao account (password, check code or scene token in the param). */
    UnifyLoginRes unifyLoginWithTaobaoGW(LoginParam param);

    /** Logs in an Alipay account. */
    UnifyLoginRes unifyLoginWithAlipayGW(LoginParam param);

    /** Logs in with a single-sign-on token that another app shared. */
    UnifyLoginRes unifyLoginAppGW(LoginParam param);
}
