/*
 * Passes each stage of a login to an OnLoginCaller and announces the stage on the in-process
 * broadcast channel. Each notify method gives the caller an AbsNotifyFinishCaller. A
 * "com.ali.user.login.biz.NOTIFYLOGIN" intent is sent only when the caller calls notifyPacelable,
 * tagged with currentStep preFinish, postFinish, failFinish or cancelFinish. The pre and post
 * steps also carry the login result as "loginRes" and the caller's Parcelable as "bizRes"; fail
 * and cancel carry neither.
 */
package com.ali.user.mobile.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ali.user.mobile.login.AbsNotifyFinishCaller;
import com.ali.user.mobile.login.OnLoginCaller;
import com.alipay.aliusergw.biz.shared.processer.login.UnifyLoginRes;

/**
 * 通知登录流程
 */
public class LoginBizNotifier {

    private LocalBroadcastManager mLocalBroadcastManager;
    private Context mContext;

    private OnLoginCaller mLoginCaller;

    public LoginBizNotifier(Context context, OnLoginCaller loginCaller){
        this.mLoginCaller = loginCaller;
        this.mContext = context;

        // LocalBroadcastManager keeps these intents inside the process, so only receivers
        // registered with the same manager get them.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
    }

    public void preNotify(final UnifyLoginRes unifyLoginRes){
        // Whether and when the broadcast is sent is up to filterLogin; if it never calls
        // notifyPacelable, this step is never announced.
        mLoginCaller.filterLogin(unifyLoginRes, new AbsNotifyFinishCaller() {
            @Override
            public void notifyPacelable(Parcelable parce) {
                Intent intent = new Intent("com.ali.user.login.biz.NOTIFYLOGIN");
                intent.putExtra("currentStep", "preFinish");
                intent.putExtra("loginRes", unifyLoginRes);
                intent.putExtra("bizRes", parce);
                mLocalBroadcastManager.sendBroadcast(intent);
            }
        });
    }

    public void postNotify(final UnifyLoginRes unifyLoginRes){
        // The same pattern as preNotify: postFinishLogin decides when the "postFinish" broadcast
        // goes out.
        mLoginCaller.postFinishLogin(unifyLoginRes, new AbsNotifyFinishCaller() {
            @Override
            public void notifyPacelable(Parcelable parce) {
                Intent intent = new Intent("com.ali.user.login.biz.NOTIFYLOGIN");
                intent.putExtra("currentStep", "postFinish");
                intent.putExtra("loginRes", unifyLoginRes);
                intent.putExtra("bizRes", parce);
                mLocalBroadcastManager.sendBroadcast(intent);
            }
        });
    }

    public void failNotify(){
        mLoginCaller.failLogin(new AbsNotifyFinishCaller() {
            @Override
            public void notifyPacelable(Parcelable parce) {
                // The Parcelable passed back is ignored for the failure and cancel steps.
                Intent intent = new Intent("com.ali.user.login.biz.NOTIFYLOGIN");
                intent.putExtra("currentStep", "failFinish");
                mLocalBroadcastManager.sendBroadcast(intent);
            }
        });
    }

    public void cancelNotify(){
        mLoginCaller.cancelLogin(new AbsNotifyFinishCaller() {
            @Override
            public void notifyPacelable(Parcelable parce) {
                Intent intent = new Intent("com.ali.user.login.biz.NOTIFYLOGIN");
                intent.putExtra("currentStep", "cancelFinish");
                mLocalBroadcastManager.sendBroadcast(intent);
            }
        });
    }


}
