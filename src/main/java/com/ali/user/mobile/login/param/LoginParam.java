package com.ali.user.mobile.login.param;

import java.io.Serializable;
import java.util.Map;

/** One login request; kept across its steps (check code, scene). */
public class LoginParam implements Serializable {
    public String loginAccount;
    public String loginPassword;
    /** LoginType.getType() */
    public String loginType;
    /** LoginValidType */
    public String validateTpye;
    /** A login step the gateway asked for, with its token. */
    public String scene;
    public String token;
    public String tid;
    public String checkCode;
    public String checkCodeId;
    public String alipayEnvJson;
    public String taobaoEnvJson;
    public String ssoToken;
    /** Where the login was started from (JSON). */
    public String apiReferer;
    public Map<String, String> externParams;
}
