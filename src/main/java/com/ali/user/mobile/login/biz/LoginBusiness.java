/*
 * Runs a login against one of two gateways and answers the step broadcasts that follow it. login()
 * calls the gateway on a background task, merges the returned scene, token and extMap into the
 * shared LoginParam, and broadcasts a "loginPre" step on NOTIFYBIZ. The static BizNotifyReceiver
 * listens on NOTIFYLOGIN. On "preFinish" it runs filter() and replies "loginPost" or "loginFail".
 * On "postFinish" it saves login history, finishes the page and broadcasts SUCCESS. filter()
 * dispatches on the result code to success callbacks, check-code reloads, web pages, toasts or
 * alerts. filter() expects login() to have set mLoginParam first, because the check-code codes
 * write into it.
 */
package com.ali.user.mobile.login.biz;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.ali.user.mobile.app.service.BizServiceManager;
import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.core.dataprovider.DataProviderFactory;
import com.ali.user.mobile.core.info.AppInfo;
import com.ali.user.mobile.core.log.AliUserLog;
import com.ali.user.mobile.core.thread.BackgroundExecutor;
import com.ali.user.mobile.core.thread.MainThreadExecutor;
import com.ali.user.mobile.core.util.SDKDialogHelper;
import com.ali.user.mobile.db.LoginHistoryOperater;
import com.ali.user.mobile.login.LoginType;
import com.ali.user.mobile.login.data.RDSWraper;
import com.ali.user.mobile.login.filter.LoginFilter;
import com.ali.user.mobile.login.filter.LoginResultFilter;
import com.ali.user.mobile.login.history.LoginHistory;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.register.param.RegistParam;
import com.ali.user.mobile.register.ui.AliUserRegisterActivity_;
import com.ali.user.mobile.rpc.exception.RpcException;
import com.ali.user.mobile.sms.ui.SMSBizActivity_;
import com.ali.user.mobile.utils.DrawableUtil;
import com.ali.user.mobile.webview.WebViewActivity_;
import com.alibaba.analytics.monitor.AppMonitor;
import com.alipay.aliusergw.biz.shared.processer.common.vo.H5UrlRes;
import com.alipay.aliusergw.biz.shared.processer.login.UnifyLoginRes;
import com.taobao.statistic.TBS;

import java.util.Map;
import java.util.Properties;

/**
 * 功能描述：登录业务类
 */
public class LoginBusiness implements ILoginBusiness, LoginFilter {

    /**
     * Tag for the log lines written by login's background task.
     */
    protected static final String TAG = "LoginBaseFragment";

    /**
     * Chooses the gateway in unifyLogin, the id and label stored in history, the env data source
     * in fetchUrlAndToWebView, and the code "3" branch in filter.
     */
    private LoginType mLoginType;

    /**
     * Host page for toasts, progress, alerts and starting activities; release sets it to null, so
     * the helper methods check it before use.
     */
    BaseFragmentActivity mAttachedActivity;

    /**
     * Created in the constructor and closed after each history save in the postFinish handler.
     */
    protected LoginHistoryOperater mHistoryManager;

    /**
     * Set by login; filter writes checkCodeId into it and the continue-registration alert reads
     * loginAccount from it, so filter relies on login having run first.
     */
    protected LoginParam mLoginParam;

    /**
     * Static, so one receiver is registered per process; building a new LoginBusiness replaces the
     * receiver of any earlier instance.
     */
    private static BizNotifyReceiver sBizNotifyReceiver;

    /**
     * Receives success, error and check-code image callbacks; may be null, and every call on it is
     * guarded.
     */
    private LoginResultFilter mLoginResultFilter;

    /**
     * Copied into the SUCCESS broadcast as "from_register".
     */
    public boolean isFromRegist;

    /**
     * Set only by codes 5007 and 5008; until one of them arrives, code 5016 just shows a toast and
     * skips the image reload.
     */
    private String mCheckCodeUrl;

    /**
     * When above zero, filter reports the elapsed time since it, e.g. a start of 1000 ms and a
     * result at 3500 ms report 2500.
     */
    public long mClickStartTime;

    /**
     * Registers the receiver at once, so from here on this instance answers the NOTIFYLOGIN steps
     * in place of any earlier one.
     */
    public LoginBusiness(BaseFragmentActivity attachedActivity, LoginType loginType, LoginResultFilter loginResultFilter) {
        mAttachedActivity = attachedActivity;
        mLoginType = loginType;
        mLoginResultFilter = loginResultFilter;
        mHistoryManager = new LoginHistoryOperater();
        registNotifyReceiver();
    }

    // 注册登录监听器
    private void registNotifyReceiver() {
        // Drops the previous receiver first, so an older instance stops replying and each step is
        // not answered twice.
        if (sBizNotifyReceiver != null) {
            unRegistReceiver();
        }
        sBizNotifyReceiver = new BizNotifyReceiver();
        // Uses LocalBroadcastManager on the application context, so only in-process broadcasts
        // with this action reach the receiver, delivered on the main thread.
        LocalBroadcastManager.getInstance(DataProviderFactory.getApplicationContext()).registerReceiver(sBizNotifyReceiver, new IntentFilter("com.ali.user.login.biz.NOTIFYLOGIN"));
    }

    private void unRegistReceiver() {
        if (sBizNotifyReceiver != null) {
            LocalBroadcastManager.getInstance(DataProviderFactory.getApplicationContext()).unregisterReceiver(sBizNotifyReceiver);
            sBizNotifyReceiver = null;
        }
    }

    /**
     * After release the toast, progress and alert helpers do nothing. The step receiver rebuilds
     * mHistoryManager if needed and skips finishing the page.
     */
    public void release() {
        // Unregisters only when the static receiver belongs to this instance; otherwise releasing
        // an older instance would tear down a newer instance's receiver.
        if (sBizNotifyReceiver != null && sBizNotifyReceiver.belongsTo(this)) {
            unRegistReceiver();
        }
        mAttachedActivity = null;
        mHistoryManager = null;
    }

    // 本地广播，实现登录步骤的监听
    final class BizNotifyReceiver extends BroadcastReceiver {

        /**
         * Compares the enclosing instance by identity; release uses it to tell whose receiver is
         * registered.
         */
        private boolean belongsTo(LoginBusiness owner) {
            return LoginBusiness.this == owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ali.user.login.biz.NOTIFYLOGIN".equals(intent.getAction())) {
                final String currentStep = intent.getStringExtra("currentStep");
                final UnifyLoginRes unifyLoginRes = (UnifyLoginRes) intent.getSerializableExtra("loginRes");
                // loginFilter returns true for a null result or when filter asks for the sub flow,
                // which gives "loginFail"; false, e.g. for code "200", forwards the same result as
                // "loginPost".
                if ("preFinish".equals(currentStep)) {
                    if (!loginFilter(unifyLoginRes)) {
                        Intent intent1 = new Intent("com.ali.user.login.biz.NOTIFYBIZ");
                        intent1.putExtra("loginRes", unifyLoginRes);
                        intent1.putExtra("currentStep", "loginPost");
                        sendBroadCast(intent1);
                    } else {
                        Intent intent1 = new Intent("com.ali.user.login.biz.NOTIFYBIZ");
                        intent1.putExtra("currentStep", "loginFail");
                        sendBroadCast(intent1);
                    }
                } else if ("postFinish".equals(currentStep)) {
                    // 保存登录历史并关闭页面
                    new Thread() {
                        @Override
                        public void run() {
                            // Runs on its own thread, so building the history entry, saving it and
                            // closing the operator stay off the main thread that delivers the
                            // broadcast.
                            LoginHistory loginHistory = null;
                            // ALIPAY_ACCOUNT records alipayLoginId labelled "alipay"; every other
                            // type records tbLoginId labelled "taobao", both with the current time
                            // and head image.
                            switch (mLoginType) {
                                case ALIPAY_ACCOUNT:
                                    loginHistory = new LoginHistory(unifyLoginRes.alipayLoginId, System.currentTimeMillis(), "alipay", unifyLoginRes.headImg);
                                    break;
                                default:
                                    loginHistory = new LoginHistory(unifyLoginRes.tbLoginId, System.currentTimeMillis(), "taobao", unifyLoginRes.headImg);
                                    break;
                            }
                            if (mHistoryManager == null) {
                                mHistoryManager = new LoginHistoryOperater();
                            }
                            mHistoryManager.saveHistory(loginHistory);
                            mHistoryManager.close();
                            // Captured in a local so the null check and finish() use the same
                            // reference even if release runs in between.
                            final BaseFragmentActivity activity = mAttachedActivity;
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    }.start();
                    // 发送登录成功广播
                    Intent intent1 = new Intent("com.ali.user.sdk.login.SUCCESS");
                    // Sent right after starting the thread without waiting for it, so listeners
                    // can see SUCCESS before the history is saved and the page is finished.
                    intent1.putExtra("from_register", isFromRegist);
                    sendBroadCast(intent1);
                } else if ("failFinish".equals(currentStep)) {
                    // "failFinish" and "cancelFinish" are only relayed as the SDK FAIL and CANCEL
                    // broadcasts; any other step is ignored.
                    sendBroadCast(new Intent("com.ali.user.sdk.login.FAIL"));
                } else if ("cancelFinish".equals(currentStep)) {
                    sendBroadCast(new Intent("com.ali.user.sdk.login.CANCEL"));
                }
            }
        }
    }

    @Override
    public void reloadCheckCode() {
        // Loads the image from mCheckCodeUrl on a background executor, then hands it to the result
        // filter on the main thread; with no filter the image is loaded and dropped.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable result = DrawableUtil.getDrawableFromUrl(mCheckCodeUrl);
                if (mLoginResultFilter != null) {
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            mLoginResultFilter.onCheckCodeRefresh(result);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean filter(UnifyLoginRes unifyLoginRes) {
        // Returns false only for code "200"; every other code returns true, which the preFinish
        // handler turns into "loginFail".
        boolean handleSubFlow = true;
        // Timing and cost telemetry is committed for every result, before any code is examined.
        if (mClickStartTime > 0) {
            TBS.Ext.commitEvent("Page_Login", 65178, "onClick", System.currentTimeMillis() - mClickStartTime, "", new String[]{""});
        }
        Properties prop = new Properties();
        prop.setProperty("appName", DataProviderFactory.getDataProvider().getAppId());
        TBS.Ext.commitEventEnd("Event_LoginCost", prop);
        String code = unifyLoginRes.code;
        // ALIPAY_ACCOUNT with code "3" returns true straight away, with no dismiss, toast or
        // onError call.
        if (LoginType.ALIPAY_ACCOUNT == mLoginType && "3".equals(code)) {
            handleSubFlow = true;
        } else if ("200".equals(code)) { // 登录成功
            // On success, records the success alarm, closes the progress, calls onSuccess and
            // returns false so the step continues as "loginPost".
            AppMonitor.Alarm.commitSuccess("Page_Login", "login");
            mAttachedActivity.dismissProgress();
            if (mLoginResultFilter != null) {
                mLoginResultFilter.onSuccess(unifyLoginRes);
            }
            handleSubFlow = false;
        } else {
            // 登录错误，导航到对应的处理页面
            if (!"5010".equals(code) && "TAOBAO".equals(DataProviderFactory.getDataProvider().getAppId())) {// 登录失败埋点
                Properties props = new Properties();
                props.setProperty("username", unifyLoginRes.tbLoginId == null ? "" : unifyLoginRes.tbLoginId);
                props.setProperty("errorCode", unifyLoginRes.code);
                props.setProperty("appName", DataProviderFactory.getDataProvider().getAppId());
                TBS.Ext.commitEvent("Event_LoginFail", props);
                AppMonitor.Alarm.commitFail("Page_Login", "login", unifyLoginRes.code,
                        unifyLoginRes.msg == null ? "" : unifyLoginRes.msg);
            }
            // Stores the check-code id into mLoginParam and remembers the image URL, then loads
            // the image.
            if ("5007".equals(code)) {// 加载验证码
                mLoginParam.checkCodeId = unifyLoginRes.checkCodeId;
                mCheckCodeUrl = unifyLoginRes.checkCodeUrl;
                reloadCheckCode();
            } else if ("5016".equals(code)) {
                // Reloads only when a URL was remembered by an earlier 5007 or 5008, then shows
                // the message.
                if (!TextUtils.isEmpty(mCheckCodeUrl)) {
                    reloadCheckCode();
                }
                toast(unifyLoginRes.msg, 0);
            } else if ("5008".equals(code)) { // 加载验证码并提示
                mLoginParam.checkCodeId = unifyLoginRes.checkCodeId;
                mCheckCodeUrl = unifyLoginRes.checkCodeUrl;
                reloadCheckCode();
                toast(unifyLoginRes.msg, 0);
            } else if ("5012".equals(code) || "5011".equals(code) || "5014".equals(code) || "5010".equals(code) || "5009".equals(code)
                    || "5043".equals(code)) { // 跳转网页处理
                // Opens the web page from h5Url under the "UrlKey" extra, and only while a host
                // page is attached.
                if (mAttachedActivity != null) {
                    String unifyH5Url = unifyLoginRes.h5Url;
                    Intent h5Intent = new Intent(mAttachedActivity, WebViewActivity_.class);
                    h5Intent.putExtra("UrlKey", unifyH5Url);
                    mAttachedActivity.startActivity(h5Intent);
                }
            } else if ("preserv".equals(code)) {
                Intent intent = new Intent(mAttachedActivity, SMSBizActivity_.class);
                mAttachedActivity.startActivity(intent);
            } else if ("preserv".equals(code)) { // 是否找回密码
                mAttachedActivity.alert(null, "是否找回密码", "是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { // 忘记密码
                        toForgetPassword(mAttachedActivity);
                    }
                }, "否", null);
            } else if ("preserv".equals(code)) {
                mAttachedActivity.alert("", "账户不存在，请更换。", "确定", null, null, null);
            } else if ("preserv".equals(code)) {
                mAttachedActivity.alert("邮箱账户未激活", "你可以用电脑登录支付宝激活，或在手机上注册新账户。", "我要注册", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        toRegist(mAttachedActivity, null);

                    }
                }, "知道了", null);
            } else if ("preserv".equals(code)) {
                mAttachedActivity.alert("账户未完成注册", "当前手机号已是支付宝账户，但未完成注册。", "继续注册", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        RegistParam registParam = new RegistParam();
                        registParam.registAccount = mLoginParam.loginAccount;
                        toRegist(mAttachedActivity, registParam);
                    }
                }, "取消", null);
            } else if (!"5018".equals(code) && !"5019".equals(code)) {
                if ("5013".equals(code)) {
                    dismissProgress();
                    return true;
                } else if (!(unifyLoginRes.msg == null || "".equals(unifyLoginRes.msg.trim()))) {
                    toast(unifyLoginRes.msg, 0);
                }
            } else if ("5018".equals(code) || "5019".equals(code)) {
                // 5018 and 5019 show the message both as an alert and as a toast.
                alert("", unifyLoginRes.msg, "确定", null, null, null);
                toast(unifyLoginRes.msg, 0);
            }
            // Each code in this failure branch except 5013 ends here: onError, close the progress,
            // and return true.
            if (mLoginResultFilter != null) {
                mLoginResultFilter.onError(unifyLoginRes);
            }
            dismissProgress();
            handleSubFlow = true;
        }
        return handleSubFlow;
    }

    @Override
    public void login(LoginParam param) {
        // Replaces any earlier param, so state stored by filter belongs to the latest login call.
        mLoginParam = param;
        mLoginParam.loginType = mLoginType.getType();
        new AsyncTask<Void, Void, UnifyLoginRes>() {

            // Set when the background call throws RpcException, so onPostExecute does not send a
            // second FAIL for the resulting null.
            private boolean mRpcFailed;

            @Override
            protected UnifyLoginRes doInBackground(Void... params) {
                UnifyLoginRes unifyLoginRes = null;
                try {
                    try {
                        // Failures while collecting env data are logged and swallowed, so the
                        // login goes on without that data.
                        mLoginParam.alipayEnvJson = RDSWraper.getRdsData(DataProviderFactory.getApplicationContext());
                        if ("TAOBAO".equals(DataProviderFactory.getDataProvider().getAppId())) {
                            mLoginParam.taobaoEnvJson = RDSWraper.getSafeData(DataProviderFactory.getApplicationContext());
                        }
                    } catch (Exception e) {
                        AliUserLog.e(TAG, "" + e.getMessage());
                    }
                    // 预登陆获取上下文
                    unifyLoginRes = unifyLogin(mLoginParam);
                    AliUserLog.d(TAG, "code:" + unifyLoginRes.code + ":msg:" + unifyLoginRes.msg + ":scene:" + unifyLoginRes.scene);
                } catch (RpcException e) {
                    // On RpcException the FAIL broadcast, progress dismissal and error dialog all
                    // happen here, and null is returned.
                    mRpcFailed = true;
                    sendBroadCast(new Intent("com.ali.user.sdk.login.FAIL"));
                    dismissProgress();
                    SDKDialogHelper.getInstance().rpcExceptionHandler(e);
                }
                return unifyLoginRes;
            }

            @Override
            protected void onPostExecute(UnifyLoginRes unifyLoginRes) {
                try {
                    if (unifyLoginRes == null) {
                        // A null result with no RpcException, e.g. the gateway returning null,
                        // sends FAIL and dismisses the progress once.
                        if (!mRpcFailed) {
                            sendBroadCast(new Intent("com.ali.user.sdk.login.FAIL"));
                            dismissProgress();
                        }
                    } else {
                        // Only a non-empty scene copies scene and token. extMap entries are merged
                        // into externParams, overwriting equal keys; a null externParams takes the
                        // extMap reference itself.
                        if (!TextUtils.isEmpty(unifyLoginRes.scene)) {
                            mLoginParam.scene = unifyLoginRes.scene;
                            mLoginParam.token = unifyLoginRes.token;
                            if (unifyLoginRes.extMap != null) {
                                if (mLoginParam.externParams == null) {
                                    mLoginParam.externParams = unifyLoginRes.extMap;
                                } else {
                                    for (Map.Entry entry : unifyLoginRes.extMap.entrySet()) {
                                        ((Map) mLoginParam.externParams).put(entry.getKey(), entry.getValue());
                                    }
                                }
                            }
                        }
                        AliUserLog.v("AliUserLoginFragment", unifyLoginRes.msg);
                        // Starts the step chain; later steps come back through BizNotifyReceiver
                        // on NOTIFYLOGIN.
                        Intent intent = new Intent("com.ali.user.login.biz.NOTIFYBIZ");
                        intent.putExtra("loginRes", unifyLoginRes);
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
     * finish user flow if loginResult is invalid
     *
     * @return true|false
     */
    private boolean loginFilter(UnifyLoginRes loginResult) {
        // A null result shows a generic login-error dialog and counts as filtered; otherwise
        // filter decides.
        boolean filtered = false;
        if (loginResult == null) {
            SDKDialogHelper.getInstance().rpcExceptionHandler(new RpcException("登录异常"));
            filtered = true;
        } else {
            filtered = filter(loginResult);
        }
        return filtered;
    }

    /**
     * 忘记密码
     */
    @Override
    public void toForgetPassword(Context context) {
        // fetchUrlAndToWebView closes this progress in every branch that reaches onPostExecute,
        // and also on RpcException.
        showProgress("");
        fetchUrlAndToWebView(context);
    }

    public void fetchUrlAndToWebView(final Context context) {
        new AsyncTask<Void, Void, H5UrlRes>() {

            @Override
            protected H5UrlRes doInBackground(Void... params) {
                H5UrlRes result = null;
                try {
                    String envData = null;
                    // ALIPAY_ACCOUNT sends the apdid as env data; every other type sends the RDS
                    // data.
                    switch (mLoginType) {
                        case ALIPAY_ACCOUNT:
                            envData = AppInfo.getInstance().getApdid();
                            break;
                        default:
                            envData = RDSWraper.getRdsData(DataProviderFactory.getApplicationContext());
                            break;
                    }
                    result = BizServiceManager.getUrlFetchService().foundH5urls("foundpassword", envData);
                } catch (RpcException e) {
                    dismissProgress();
                    SDKDialogHelper.getInstance().rpcExceptionHandler(e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(H5UrlRes result) {
                try {
                    dismissProgress();
                    if (result != null) {
                        // Shows the memo only when there is no URL and the status is not 1000; a
                        // URL, or status 1000, opens the web view, e.g. a null h5Url with status
                        // 1000 still opens it.
                        if (result.h5Url == null && result.resultStatus != 1000) {
                            toast(result.memo, 0);
                        } else {
                            Context newContext = context;
                            // A null context falls back to the application context.
                            if (newContext == null) {
                                newContext = DataProviderFactory.getApplicationContext();
                            }
                            Intent h5Intent = new Intent(newContext, WebViewActivity_.class);
                            if (!(newContext instanceof Activity)) { // 非Activity上下文需新任务栈
                                h5Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            h5Intent.putExtra("UrlKey", result.h5Url);
                            newContext.startActivity(h5Intent);
                        }
                    }
                } catch (Exception e) {
                    dismissProgress();
                    SDKDialogHelper.getInstance().rpcExceptionHandler(e);
                }
            }
        }.execute();
    }

    /**
     * 统一登录接口调用
     */
    private UnifyLoginRes unifyLogin(LoginParam param) {
        UnifyLoginRes unifyLoginRes = null;
        // ALIPAY_ACCOUNT goes through the Alipay gateway; every other type goes through the Taobao
        // gateway.
        switch (mLoginType) {
            case ALIPAY_ACCOUNT:
                unifyLoginRes = BizServiceManager.getUserLoginService().unifyLoginWithAlipayGW(param);
                break;
            default:
                unifyLoginRes = BizServiceManager.getUserLoginService().unifyLoginWithTaobaoGW(param);
                break;
        }
        return unifyLoginRes;
    }

    protected UnifyLoginRes crossLogin(LoginParam param) {
        UnifyLoginRes unifyLoginRes = null;
        // Swaps the gateways of unifyLogin: ALIPAY_ACCOUNT uses the Taobao gateway and every other
        // type uses the Alipay one.
        switch (mLoginType) {
            case ALIPAY_ACCOUNT:
                unifyLoginRes = BizServiceManager.getUserLoginService().unifyLoginWithTaobaoGW(param);
                break;
            default:
                unifyLoginRes = BizServiceManager.getUserLoginService().unifyLoginWithAlipayGW(param);
                break;
        }
        return unifyLoginRes;
    }

    @Override
    public void toRegist(Context context, RegistParam param) {
        // A null context falls back to the application context, which needs FLAG_ACTIVITY_NEW_TASK
        // to start an activity; the param extra is added only when given.
        if (context == null) {
            context = DataProviderFactory.getApplicationContext();
        }
        Intent registIntent = new Intent(context, AliUserRegisterActivity_.class);
        if (!(context instanceof Activity)) {
            registIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (param != null) {
            registIntent.putExtra("registParam", param);
        }
        context.startActivity(registIntent);
    }

    protected void sendBroadCast(Intent intent) {
        // Sends through LocalBroadcastManager, so only receivers in this process, such as
        // BizNotifyReceiver, get the intent.
        LocalBroadcastManager.getInstance(DataProviderFactory.getApplicationContext()).sendBroadcast(intent);
    }

    protected void toast(String message, int duration) {
        // The duration is passed through unchanged; filter always passes 0.
        if (mAttachedActivity != null) {
            mAttachedActivity.toast(message, duration);
        }
    }

    protected void showProgress(String message) {
        if (mAttachedActivity != null) {
            mAttachedActivity.showProgress(message);
        }
    }

    protected void dismissProgress() {
        if (mAttachedActivity != null) {
            mAttachedActivity.dismissProgress();
        }
    }

    protected void alert(String title, String message, String positiveText, DialogInterface.OnClickListener pOnClickListener, String negativeText,
                         DialogInterface.OnClickListener nOnClickListener) {
        if (mAttachedActivity != null) {
            mAttachedActivity.alert(title, message, positiveText, pOnClickListener, negativeText, nOnClickListener);
        }
    }

}
