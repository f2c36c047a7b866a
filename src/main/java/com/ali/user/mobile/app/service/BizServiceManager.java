package com.ali.user.mobile.app.service;

import com.ali.user.mobile.register.service.UserRegisterService;
import com.alipay.aliusergw.AliUserGateway;

/**
 * Hands out the sign-in gateway's services. The gateway itself can't be had here: its stand-in
 * (stubs/) answers every service.
 */
public class BizServiceManager {

    private static final AliUserGateway GATEWAY = new AliUserGateway();

    public static UserLoginService getUserLoginService() {
        return GATEWAY;
    }

    public static BindLoginService getBindLoginService() {
        return GATEWAY;
    }

    public static UrlFetchService getUrlFetchService() {
        return GATEWAY;
    }

    public static UserRegisterService getUserRegisterService() {
        return GATEWAY;
    }

    public static AsoLoginService getAsoLoginService() {
        return GATEWAY;
    }

    public static ApplyTokenService getApplyTokenService() {
        return GATEWAY;
    }
}
