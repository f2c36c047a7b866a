package com.ali.user.mobile.register.service;

import com.alipay.aliusergw.biz.shared.processer.register.vo.EmailActivateRes;

/** The gateway's registration calls. */
public interface UserRegisterService {

    /** Activates an e-mail registration from the link the user followed. */
    EmailActivateRes verifyEmailAndVerification(String token, String url);
}
