package com.alipay.aliusergw.biz.shared.rpc.a;

/** Stand-in for the sign-in gateway's (aliusergw) result of a login by a bound outside account. */
public class b {
    /** The session as JSON: sid, havanaSsoToken, autoLoginToken. */
    public String data;
    public String taobaoNick;
}
