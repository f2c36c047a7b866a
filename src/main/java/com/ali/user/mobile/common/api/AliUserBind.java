/*
 * Runs an account bind for an account id on BackgroundExecutor and reports the outcome to a
 * caller's callback as an AsoBindRes. aso and asoWithoutUi differ only in whether BindActivity may
 * open on failure codes 13033 and 13034. On success, the returned data string is parsed as JSON
 * into LoginResponseData, and its sid and tokens are copied into the result. The callback is
 * called from inside MyRunnable.run, on whatever thread the executor uses.
 */
package com.ali.user.mobile.common.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ali.user.mobile.app.service.BizServiceManager;
import com.ali.user.mobile.bind.LoginResponseData;
import com.ali.user.mobile.core.thread.BackgroundExecutor;
import com.ali.user.mobile.core.util.SDKDialogHelper;
import com.ali.user.mobile.rpc.protocol.GwBizResult;
import com.ali.user.mobile.ui.custom.activity.BindActivity;
import com.alibaba.fastjson.JSON;
import com.alipay.aliusergw.biz.shared.rpc.a.b;

public class AliUserBind {

  /**
   * With the UI enabled, failure codes 13033 and 13034 also start BindActivity before the callback
   * is called.
   */
  public void aso(Context context, String accountId, CustomCallback<AsoBindRes> bindCallback) {
    BackgroundExecutor.execute(new MyRunnable(context, accountId, bindCallback,true));
  }

  /**
   * With the UI disabled, every failed bind gets the generic failure result without a code, and no
   * page opens.
   */
  public void asoWithoutUi(Context context, String accountId, CustomCallback<AsoBindRes> bindCallback) {
    BackgroundExecutor.execute(new MyRunnable(context, accountId, bindCallback, false));
  }

  /**
   * Blocking gateway call; it is only called from MyRunnable.run on the executor.
   */
  private GwBizResult<b> asoBind(String accountId) {
    return BizServiceManager.getBindLoginService().asoLogin(accountId);
  }

  private class MyRunnable implements Runnable {
    private GwBizResult<b> asoBindRes;
    private CustomCallback<AsoBindRes> bindCallback;
    private Context context;
    private String accountId;
    private Boolean isNeedUi;
    /**
     * Holds the parsed response data until its values are copied into the result; it stays null
     * when there is no data string.
     */
    private LoginResponseData data;

    public MyRunnable(Context context, String accountId, CustomCallback<AsoBindRes> bindCallback, Boolean isNeedUi) {
      this.bindCallback = bindCallback;
      this.context = context;
      this.accountId = accountId;
      this.isNeedUi = isNeedUi;
    }

    @Override
    public void run() {
      // Any exception leaves asoBindRes null, and the callback gets the generic failure result.
      try {
        asoBindRes = asoBind(accountId);
      } catch (Exception e) {
           // The callback is called here once with the failure result; since asoBindRes is still
           // null, the block below is skipped, so there is no second call.
           SDKDialogHelper.getInstance().rpcExceptionHandler(e);
           AsoBindRes failRes = new AsoBindRes();
           failRes.success = false;
           failRes.msg = "绑定失败";
           bindCallback.result(failRes);
      }
      if (null != asoBindRes) {
        AsoBindRes res = new AsoBindRes();
        if (asoBindRes.success) {
          res.success = asoBindRes.success;
          res.msg = "绑定成功";
          // Both returnValue and its data must be non-null before parsing; otherwise success is
          // reported with no sid or tokens.
          if (asoBindRes.returnValue != null && asoBindRes.returnValue.data != null) {
            data = JSON.parseObject(asoBindRes.returnValue.data, LoginResponseData.class);
          }
          if (data != null) {
            res.sid = data.sid;
            res.havanaSsoToken = data.havanaSsoToken;
            res.autoLoginToken = data.autoLoginToken;
          }
        } else {
          // For 13033, a non-null returnValue opens the page with isNeedBind false and the
          // returned nick. A null returnValue falls back to isNeedBind true with no nick, the same
          // as 13034.
          if (13033 == asoBindRes.code && isNeedUi) {

            if (null != asoBindRes.returnValue) {
              openBindPage(context,false, accountId, asoBindRes.returnValue.taobaoNick);
            } else {
              openBindPage(context,true, accountId, null);
            }
            res.success = asoBindRes.success;
            res.msg = "绑定的账号，弹出页面";
            res.code = 13033;
          } else if (13034 == asoBindRes.code && isNeedUi) {
            openBindPage(context,true, accountId, null);
            res.success = asoBindRes.success;
            res.msg = "没有绑定的账号，弹出页面";
            res.code = 13034;
          } else {
            // Only the two page-opening branches set res.code; here it stays unset.
            res.success = asoBindRes.success;
            res.msg = "绑定失败";
          }
        }
        bindCallback.result(res);
      }
    }
  }

  private void openBindPage(Context context, Boolean isNeedBind, String accountId, String taobaoNick) {
    try {
      Intent intent = new Intent(context, BindActivity.class);
      // A non-Activity context has no task for the new activity to join, so FLAG_ACTIVITY_NEW_TASK
      // is required for startActivity to work.
      if (!(context instanceof Activity)) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      intent.putExtra("isNeedBind", isNeedBind);
      intent.putExtra("accountId", accountId);
      intent.putExtra("taobaoNick", taobaoNick);
      context.startActivity(intent);
    } catch (Exception e) {
      // Launch errors are only printed; the caller still gets the result built after this call.
      e.printStackTrace();
    }
  }
}
