/*
 * Turns login SDK broadcasts into short toasts and logs every received action. A null intent is
 * dropped before any work. A success broadcast gets one of two messages, chosen by its
 * from_register extra. Cancel, open-page and init-done actions each get their own toast.
 */
package com.ali.user.aliuserlogindemo.data.b2b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * 自定义接受Aliuser Action广播
 * 
 */
public class B2BActionReceiver extends BroadcastReceiver {
    public static final String TAG = "AliuserActionReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        Log.v(TAG, "onReceive| action : " + action);
        // A success broadcast without from_register counts as false, so it shows the login message
        // rather than the register message.
        if (action.equals("com.ali.user.sdk.login.SUCCESS")) {
            boolean isFromRegister = intent.getBooleanExtra("from_register", false); //是否从注册页面过来
            Log.d(TAG, "isFromRegist: "+isFromRegister);
            if(isFromRegister){
                Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
            }
        } else if (action.equals("com.ali.user.sdk.login.FAIL")) {

        } else if (action.equals("com.ali.user.sdk.login.CANCEL")) {
            Toast.makeText(context, "登录取消", Toast.LENGTH_SHORT).show();
        } else if (action.equals("com.ali.user.sdk.login.OPEN")) {
            Toast.makeText(context, "打开登录页面", Toast.LENGTH_SHORT).show();
        } else if (action.equals("com.ali.user.sdk.biz.inited.action")) {
            Toast.makeText(context, "初始化成功", Toast.LENGTH_SHORT).show();
        }
    }

}
