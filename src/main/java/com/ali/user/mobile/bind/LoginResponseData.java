package com.ali.user.mobile.bind;

/** The session in a bound-account login's data JSON. */
public class LoginResponseData {
    public String sid;
    public String havanaSsoToken;
    public String autoLoginToken;
}
