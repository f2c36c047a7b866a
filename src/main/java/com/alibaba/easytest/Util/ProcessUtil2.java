/*
 * Static helpers that query Android's process, task and package services. Process checks read
 * either ProcessHelper's active-process list or ActivityManager's running app processes. Package
 * helpers read PackageManager and turn lookup failures into false, null, an empty string or a
 * large pid marker rather than throwing. processExit alone writes shared state: it sets
 * PerfService.crashtag when a watched process name shows up under a different pid.
 */
package com.alibaba.easytest.Util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.easytest.device.ProcessHelper;
import com.alibaba.easytest.device.ProcessInfo;
import com.alibaba.easytest.service.PerfService;

import java.util.List;

public class ProcessUtil2 {

	/**
	 * Returns true only if some process in ProcessHelper's active list has exactly this pid; the
	 * first match ends the scan.
	 */
	public static boolean exit(Context context, int pid) {
		boolean exit = false;
		ProcessHelper processHelper = new ProcessHelper();
		List<ProcessInfo> data = processHelper.getActiveProcess(context, false);
		ProcessInfo[] processlist = data.toArray(new ProcessInfo[0]);
		for (int i = 0; i < processlist.length; i++) {
			if (processlist[i].getPid() == pid) {
				exit = true;
				break;
			}
		}
		return exit;
	}

	/**
	 * Checks whether the named process is running with the given pid; marks
	 * a crash when it runs with another pid.
	 */
	public static boolean processExit(Context context, String processName,int pid) {
		
		// 获取活动管理器
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// 判断活动管理器是否为空
		if (null == activityManager)
			return false;
		
		 List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		 if((null == appProcesses)||appProcesses.isEmpty())
			 return false;
		 
		// Only the first process whose name matches decides the result. The same pid gives true,
		// while a different pid sets PerfService.crashtag to 1 and returns false. No match, a null
		// manager or an empty list all give false.
		for (ActivityManager.RunningAppProcessInfo processInfo : appProcesses) 
		{
			if(processInfo.processName.equals(processName))
			{
				if(processInfo.pid==pid)
				{
					return true;
				}else
				{
					PerfService.crashtag=1;
					return false;
				}
				
			}
		}
		return false;

	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed; the catch
	 * leaves packageInfo null, so the method returns false instead of propagating.
	 */
	public static boolean packageInstallReady(Context context, String packageName) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packageName,
					0);
		} catch (PackageManager.NameNotFoundException e) {
			// 程序未安装
			e.printStackTrace();
		}
		boolean result = (packageInfo == null) ? false : true;
		return result;
	}

	/**
	 * Names are compared after trimming both sides, so " com.x " matches "com.x", and the first
	 * match wins.
	 */
	public static int getpid(Context context, String processName) {
		int pid;
		ProcessHelper pHelper = new ProcessHelper();
		List<ProcessInfo> infos = pHelper.getActiveProcess(context, false);
		ProcessInfo[] processlist = infos.toArray(new ProcessInfo[0]);
		for (int i = 0; i < processlist.length; i++) {
			if (processlist[i].getProcessName().trim()
					.equals(processName.trim())) {
				pid = processlist[i].getPid();
				return pid;

			}
		}
		// 1000000 is returned when no process matches, so callers must compare against it rather
		// than test for a negative pid.
		pid = 1000000;
		return pid;
	}

	public static String getTopActivityPackagename(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for one running task, the most recent, and reports the package of its top activity.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		return cn.getPackageName();
	}

	/**
	 * Finds this process's own name by matching its pid in the running-app list. Returns null when
	 * the manager or list is unavailable or no entry matches.
	 */
	public static String getCurProcessName(Context context) {
		int pid = android.os.Process.myPid();
		// 获取活动管理器
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// 判断活动管理器是否为空
		if (null == activityManager)
			return null;

		List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
		// 判断相应集合是否有数据
		if (null == appProcessList || appProcessList.isEmpty())
			return null;
		for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessList) {
			if (appProcessInfo.pid == pid)
				return appProcessInfo.processName; // 得到当前的进程名称
		}

		return null;
	}

	/**
	 * Reads the versionName of the calling app's own package; a null or empty name and any
	 * exception both yield an empty string.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			if (null != versionName && versionName.length() > 0)
				return versionName;
			else {
				versionName = "";
				return versionName;
			}

		} catch (Exception e) {
			AppLogger.getLogger().e("VersionInfo", "Exception" + e);
			return versionName;
		}
	}
	
	/**
	 * Resolves the user-visible application label; returns null when the package is not found.
	 */
	public static String getProgramNameByPackageName(Context context,String packageName) {
        PackageManager pm = context.getPackageManager();
        String name = null;
        try {
            name  = pm.getApplicationLabel(
                            pm.getApplicationInfo(packageName,
                                    PackageManager.GET_META_DATA)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
	}
	
	/**
	 * Returns the package's versionName, or an empty string if the lookup throws; a package whose
	 * versionName is null still returns null.
	 */
	public static String getProgramVersionByPackageName(Context context,String pkg) {
	    String version = "";
	    try {
	        version = context.getPackageManager().getPackageInfo(pkg,0).versionName;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return version;
	}
	
	/**
	 * True only when a running task exists and its top activity belongs to a different package; an
	 * empty task list gives false.
	 */
	public static boolean isApplicationBroughtToBackground(final Context context,String activityPackageName) { 
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
	    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1); 
	    if (!tasks.isEmpty()) { 
	        ComponentName topActivity = tasks.get(0).topActivity; 
	        if (!topActivity.getPackageName().equals(activityPackageName)) { 
	            return true; 
	        } 
	    }
	    return false; 
	}

}
