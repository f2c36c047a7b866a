/*
 * Binds an external account and logs in with one request. bind() stores the login param in the
 * field inherited from LoginBusiness and forces its loginType to "taobao". An AsyncTask then
 * gathers environment data, copies the credentials into the request and calls the bind-login
 * service. It turns the gateway result into a UnifyLoginRes. Back on the UI thread, a null result
 * sends a failure broadcast, dismisses progress and shows any captured RpcException. A non-null
 * result is broadcast as the "loginPre" step so the rest of the login flow can take over.
 */
package com.ali.user.mobile.bind.biz;

import android.content.Intent;
import android.os.AsyncTask;

import com.ali.user.mobile.app.service.BizServiceManager;
import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.core.dataprovider.DataProviderFactory;
import com.ali.user.mobile.core.log.AliUserLog;
import com.ali.user.mobile.core.util.SDKDialogHelper;
import com.ali.user.mobile.login.LoginType;
import com.ali.user.mobile.login.biz.LoginBusiness;
import com.ali.user.mobile.login.data.RDSWraper;
import com.ali.user.mobile.login.filter.LoginResultFilter;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.rpc.exception.RpcException;
import com.ali.user.mobile.rpc.protocol.GwBizResult;
import com.alipay.aliusergw.biz.shared.processer.login.UnifyLoginRes;
import com.alipay.aliusergw.biz.shared.rpc.a.a_2;
import com.alipay.aliusergw.biz.shared.rpc.a.c;

/**
 * 执行绑定和登录操作
 */
public class LoginAndBindBusiness extends LoginBusiness {

    /**
     * Activity, login type and result filter go unchanged to LoginBusiness; this subclass declares
     * no fields of its own.
     */
    public LoginAndBindBusiness(BaseFragmentActivity activity, LoginType mLoginType, LoginResultFilter mLoginResultFilter) {
        super(activity, mLoginType, mLoginResultFilter);
    }

    /**
     * aso 绑定，然后直接登录
     */
    public void bind(LoginParam loginParam, String externalAccount) {

        // The caller's own LoginParam object is kept and changed, not a copy, so the overwritten
        // loginType is visible to the caller and to later steps that read mLoginParam.
        this.mLoginParam = loginParam;
        this.mLoginParam.loginType = "taobao";

        final a_2 req = new a_2();
        req.externalAccount = externalAccount;

        new AsyncTask<Void, Void, UnifyLoginRes>() {

            // Set only when the bind RPC throws in doInBackground, then read in onPostExecute;
            // AsyncTask runs these two in order, so the UI callback sees the stored exception.
            private RpcException rpcException;

            @Override
            protected UnifyLoginRes doInBackground(Void... arg0) {

                UnifyLoginRes bindLoginRes = null;
                try {
                    // Gathering environment data is best effort: any exception is logged and the
                    // bind still goes ahead, with the env fields left as they were.
                    mLoginParam.alipayEnvJson = RDSWraper.getRdsData(DataProviderFactory.getApplicationContext());
                    // The extra safe data is gathered only when the data provider's app id is
                    // exactly "TAOBAO".
                    if ("TAOBAO".equals(DataProviderFactory.getDataProvider().getAppId())){
                        mLoginParam.taobaoEnvJson = RDSWraper.getSafeData(DataProviderFactory.getApplicationContext());
                    }
                } catch (Exception e) {
                    AliUserLog.e("LoginBaseFragment", "" + e.getMessage());
                }
                // Copies account, password and check code into req; externalAccount was already
                // set on the caller's thread before the task started.
                buildBindAsoReq(req, mLoginParam);
                try {
                    // Only RpcException is caught; it is saved for the UI thread and the result
                    // stays null, which onPostExecute handles as a failure.
                    bindLoginRes = bindAndLogin(req);
                } catch (RpcException e) {
                    rpcException = e;
                }
                return bindLoginRes;
            }

            @Override
            protected void onPostExecute(UnifyLoginRes loginRes) {
                // An RpcException thrown while handling the result gets the same handling as the
                // null path: failure broadcast, progress dismissed, error dialog.
                try {
                    if (loginRes == null) {
                        sendBroadCast(new Intent("com.ali.user.sdk.login.FAIL"));
                        dismissProgress();
                        // The failure broadcast and progress dismissal happen on every null
                        // result; the error dialog appears only when an exception was captured.
                        if (rpcException != null) {
                            SDKDialogHelper.getInstance().rpcExceptionHandler(rpcException);
                        }
                    } else {
                        AliUserLog.v("AliUserLoginFragment", loginRes.msg);
                        // The result is not processed here but passed on in a broadcast; progress
                        // is not dismissed on this path.
                        Intent intent = new Intent("com.ali.user.login.biz.NOTIFYBIZ");

                        intent.putExtra("loginRes", loginRes);
                        intent.putExtra("currentStep", "loginPre");
                        sendBroadCast(intent);
                    }
                } catch (RpcException e) {
                    sendBroadCast(new Intent("com.ali.user.sdk.login.FAIL"));
                    dismissProgress();
                    SDKDialogHelper.getInstance().rpcExceptionHandler(e);
                }
            }
        }.execute();
    }

    /**
     * 调用登录接口
     */
    private UnifyLoginRes bindAndLogin(a_2 req) {
        // Blocking service call, so it must run off the main thread, as it does from
        // doInBackground.
        GwBizResult<c> response = BizServiceManager.getBindLoginService().bindAndLogin(req);
        AliUserLog.d("LoginBaseFragment", response.code + ", message" + response.message);
        return getUnifyLoginRes(response);
    }


    /**
     * 设置登录参数
     */
    private void buildBindAsoReq(a_2 req, LoginParam loginParam) {
        req.loginId = loginParam.loginAccount;
        req.password = loginParam.loginPassword;
        req.checkCode = loginParam.checkCode;
        req.ccId = loginParam.checkCodeId;
    }

    /**
     * 设置返回值
     */
    private UnifyLoginRes getUnifyLoginRes(GwBizResult<c> gwBizUnifyLoginRes) {
        // Code, success and message always come from the envelope. Token, ids, URLs and ext are
        // copied only when returnValue is present, and ssoToken, data and taobaoNick only when
        // returnValue.loginResponse is also present. Any part that is absent leaves those fields
        // unset.
        UnifyLoginRes res = new UnifyLoginRes();
        res.code = gwBizUnifyLoginRes.code.toString();
        res.success = gwBizUnifyLoginRes.success;
        res.msg = gwBizUnifyLoginRes.message;
        if (gwBizUnifyLoginRes.returnValue != null) {
            res.token = gwBizUnifyLoginRes.returnValue.token;
            // Field names differ between the two types: havanaId maps to hid, and ccId/ccUrl map
            // to checkCodeId/checkCodeUrl.
            res.hid = gwBizUnifyLoginRes.returnValue.havanaId;
            res.h5Url = gwBizUnifyLoginRes.returnValue.h5Url;
            res.checkCodeId = gwBizUnifyLoginRes.returnValue.ccId;
            res.checkCodeUrl = gwBizUnifyLoginRes.returnValue.ccUrl;
            res.extMap = gwBizUnifyLoginRes.returnValue.ext;
            if (gwBizUnifyLoginRes.returnValue.loginResponse != null) {
                res.ssoToken = gwBizUnifyLoginRes.returnValue.loginResponse.ssotoken;
                res.data = gwBizUnifyLoginRes.returnValue.loginResponse.data;
                res.taobaoNick = gwBizUnifyLoginRes.returnValue.loginResponse.taobaoNick;
            }
        }
        return res;
    }

}
