package com.alipay.aliusergw.biz.shared.processer.asologin;

/**
 * Stand-in for the sign-in gateway's (aliusergw) answer to an Alipay app token: the scene and
 * token with which the bound account then logs in (AliUserLogin.loginByToken).
 */
public class AsoLoginRes {
    public String scene;
    public String token;
}
