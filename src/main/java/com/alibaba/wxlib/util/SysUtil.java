/*
 * Reports whether this app is in the foreground with the screen on, and whether the keyguard is
 * showing. isForeground relies on setApplication having stored a context first and returns false
 * until then. It combines a top-task package check with a reflective screen-on check.
 */
package com.alibaba.wxlib.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.PowerManager;

import com.alibaba.wxlib.log.BaseLog;

import java.util.List;

public class SysUtil {
	
	public static final String TAG = "SysUtil";
	/**
	 * Shared context set by setApplication and read by isForeground.
	 */
	public static Context mApp;
	public static void setApplication(Context app){
		SysUtil.mApp = app;
	}
	
	
	/**
	 * 应在屏幕打开的状态下调用
	 */
	public static boolean isForeground(){
		
		return mApp!=null?(_isForegroud(mApp)&&isScreenOn(mApp)):false;
	}
	
	private static boolean _isForegroud(Context context){
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Requests at most one task, the most recent, and compares its top activity's package with
		// this context's package.
		final List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
		if(!runningTaskInfos.isEmpty()){
			final ComponentName topActivity = runningTaskInfos.get(0).topActivity;
			BaseLog.d("ForegroundCheck", "topactivity:"+topActivity.getPackageName()+" packagename:"+context.getPackageName());
			if(topActivity.getPackageName().equals(context.getPackageName())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This method is android API independent to detect screen status.
	 */
	private static boolean isScreenOn(Context context) {
	    boolean screenState = false;
	    try {
	        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        // isScreenOn is invoked reflectively; any failure, such as the method being absent,
	        // leaves the result false, which also makes isForeground false.
	        screenState = (Boolean) PowerManager.class.getMethod("isScreenOn").invoke(powerManager);
	    } catch (Exception e) {
	    	BaseLog.d(TAG, "API < 7,"+e);
	    }
	    return screenState;
	}
	
	/**
     * 检测屏幕是否被锁屏。
     */
    public final static boolean isScreenLocked(Context ctx) {
        KeyguardManager keyguardManager = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard is showing or key input is otherwise restricted.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }
}
