package com.ali.user.mobile.common.api;

import com.ali.user.aliuserlogindemo.session.SessionManager;
import com.ali.user.mobile.api.model.Result;
import com.ali.user.mobile.app.service.BizServiceManager;
import com.ali.user.mobile.core.dataprovider.DataProviderFactory;
import com.ali.user.mobile.core.thread.BackgroundExecutor;
import com.ali.user.mobile.core.util.SDKDialogHelper;
import com.ali.user.mobile.rpc.exception.RpcException;

/** Gets a login token for another app (its app key and ttid) from the logged-in session. */
public class ApplyTokenLogin {

    /**
     * The callback gets the gateway's result on a background thread; not called when the gateway
     * can't be reached. With no sid given, the logged-in session's sid is used.
     */
    public void applyToken(final String appKey, final String ttid, final String sid,
            final CustomCallback<Result<String>> callback) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String sessionSid = sid != null ? sid
                            : SessionManager.getInstance(DataProviderFactory.getApplicationContext()).getSid();
                    callback.result(BizServiceManager.getApplyTokenService().applyToken(appKey, ttid, sessionSid));
                } catch (RpcException e) {
                    SDKDialogHelper.getInstance().rpcExceptionHandler(e);
                }
            }
        });
    }
}
