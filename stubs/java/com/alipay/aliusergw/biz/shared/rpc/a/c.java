package com.alipay.aliusergw.biz.shared.rpc.a;

import java.util.Map;

/** Stand-in for the sign-in gateway's (aliusergw) bind-and-login result. */
public class c {
    public String token;
    public String havanaId;
    public String h5Url;
    public String ccId;
    public String ccUrl;
    public Map<String, String> ext;
    public LoginResponse loginResponse;

    public static class LoginResponse {
        public String ssotoken;
        public String data;
        public String taobaoNick;
    }
}
