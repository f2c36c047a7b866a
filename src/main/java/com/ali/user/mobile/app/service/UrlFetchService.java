package com.ali.user.mobile.app.service;

import com.alipay.aliusergw.biz.shared.processer.common.vo.H5UrlRes;

/** The gateway's look-up of its web pages (e.g. "foundpassword"). */
public interface UrlFetchService {

    H5UrlRes foundH5urls(String scene, String envData);
}
