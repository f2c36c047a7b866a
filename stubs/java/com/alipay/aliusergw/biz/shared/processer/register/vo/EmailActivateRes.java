package com.alipay.aliusergw.biz.shared.processer.register.vo;

/** Stand-in for the sign-in gateway's (aliusergw) answer to an e-mail activation. */
public class EmailActivateRes {
    /** 200 activated; 3010 register again; 3011 already registered, log in. */
    public int resultStatus;
    public String email;
    public String token;
    public String memo;
}
