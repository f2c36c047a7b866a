package com.ali.user.mobile.login.param;

/** How a login proves itself (LoginParam.validateTpye). */
public class LoginValidType {
    public static final String WITH_PWD = "withpwd";
    public static final String WITH_CHECK = "withcheck";
    public static final String WITH_SSOTOKEN = "withssotoken";
}
