package com.ali.user.mobile.app.service;

import com.ali.user.mobile.rpc.protocol.GwBizResult;
import com.alipay.aliusergw.biz.shared.rpc.a.a_2;
import com.alipay.aliusergw.biz.shared.rpc.a.b;
import com.alipay.aliusergw.biz.shared.rpc.a.c;

/** The gateway's calls for outside (Alipay) accounts bound to a Taobao account. */
public interface BindLoginService {

    /** Logs in the request's account and binds the outside account to it. */
    GwBizResult<c> bindAndLogin(a_2 request);

    /** Logs in the account bound to the outside account. */
    GwBizResult<b> asoLogin(String accountId);
}
