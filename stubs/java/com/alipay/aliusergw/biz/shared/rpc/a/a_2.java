package com.alipay.aliusergw.biz.shared.rpc.a;

/** Stand-in for the sign-in gateway's (aliusergw) bind-and-login request. */
public class a_2 {
    /** The outside (Alipay) account to bind. */
    public String externalAccount;
    public String loginId;
    public String password;
    public String checkCode;
    public String ccId;
}
