/*
 * Listens for login SDK broadcasts, logs every received action, and shows a short toast for login
 * success, registration success, cancellation and failure.
 */
package com.ali.user.aliuserlogindemo.data.taobao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.easytest.Util.AppLogger;

public class TaobaoActionReceiver extends BroadcastReceiver{
	
	public static final String TAG = "AliuserActionReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent has no action to dispatch on, so it is dropped before anything is logged.
		if(intent == null){
			return;
		}
		String action = intent.getAction();
        AppLogger.getLogger().i("统一登录action："+action);
		if(action.equals("com.ali.user.sdk.login.SUCCESS")){
			// A success broadcast also reports registration; a missing from_register extra counts
			// as a plain login.
			boolean isFromRegist = intent.getBooleanExtra("from_register", false);
			Log.d(TAG,"isFromRegist: " + isFromRegist);
			if(isFromRegist){
				Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
			}

		}else if(action.equals("com.ali.user.sdk.login.CANCEL")){
			Toast.makeText(context, "登录取消", Toast.LENGTH_SHORT).show();
			
		}else if(action.equals("com.ali.user.sdk.login.OPEN")){

		}else if(action.equals("com.ali.user.sdk.biz.inited.action")){
           AppLogger.getLogger().i("统一登录失败："+intent.getDataString());
		}else if(action.equals("com.ali.user.sdk.login.FAIL")){
            // The intent's data string is logged before the failure toast and is null when the
            // broadcast carries no data.
            AppLogger.getLogger().i("统一登录失败："+intent.getDataString());
			Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
		}
	}
}
