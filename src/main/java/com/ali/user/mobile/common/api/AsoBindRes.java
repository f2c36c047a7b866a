package com.ali.user.mobile.common.api;

/** The result AliUserBind hands its callback. */
public class AsoBindRes {
    public boolean success;
    public int code;
    public String msg;
    public String sid;
    public String havanaSsoToken;
    public String autoLoginToken;
}
