package com.alipay.aliusergw.biz.shared.processer.login;

import java.io.Serializable;
import java.util.Map;

/**
 * Stand-in for the sign-in gateway's (aliusergw) login result, with the fields the login SDK
 * reads. Serializable: it travels in intents between the login steps.
 */
public class UnifyLoginRes implements Serializable {
    public boolean success;
    public String code;
    public String msg;
    /** Context token of a login that goes on in another step (with scene). */
    public String token;
    public String scene;
    public String h5Url;
    public String checkCodeId;
    public String checkCodeUrl;
    public String ssoToken;
    /** The session of a successful login as JSON (sid, nick, userId, autoLoginToken ...). */
    public String data;
    public String taobaoNick;
    public String alipayLoginId;
    public String tbLoginId;
    public String headImg;
    public String hid;
    public Map<String, String> extMap;
}
