package com.alipay.aliusergw.biz.shared.processer.common.vo;

/** Stand-in for the sign-in gateway's (aliusergw) answer to a page address look-up. */
public class H5UrlRes {
    /** 1000 when the look-up succeeded. */
    public int resultStatus;
    public String h5Url;
    public String memo;
}
