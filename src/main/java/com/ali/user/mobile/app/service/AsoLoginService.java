package com.ali.user.mobile.app.service;

import com.alipay.aliusergw.biz.shared.processer.asologin.AsoLoginRes;

/** The gateway's login by an Alipay app token. */
public interface AsoLoginService {

    /** The scene and token to log in the account bound to the token's Alipay account; null if none. */
    AsoLoginRes exchangeAppToken(String appToken);
}
