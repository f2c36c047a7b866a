/*
 * Checks that the host app declares the TCMS service correctly, registers the app, and starts or
 * stops TCMSService in the package that SDKHelper.chooseService picks. Starting and stopping both
 * send an explicit Intent, addressed to TCMSService in the target package, whose "command" extra
 * names the action.
 */
package com.alibaba.tcms.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.tcms.service.TCMSService;
import com.alibaba.tcms.utils.PushLog;

public class ServiceChooseHelper {


	public static final String TAG = "ServiceChooseHelper";
    /**
     * Throws RuntimeException when the app has no icon, or TCMSService is undeclared, not
     * exported, or in the default process (process name empty or equal to the package name);
     * NameNotFoundException for an undeclared service is rethrown the same way.
     */
    public static void checkManifast(Context context) {
        
        int appIcon = context.getApplicationInfo().icon;
        if (appIcon == 0) {
            throw new RuntimeException("plesase set application icon!!!");
        } 

        
        ComponentName componentName = new ComponentName(context, TCMSService.class);
        try {
			ServiceInfo s = context.getPackageManager().getServiceInfo(componentName,
			        PackageManager.GET_META_DATA);
			if(s == null){
				throw new RuntimeException("please set service for push!");
			}
			if(!s.exported){
				throw new RuntimeException("push service need export=true!");
			}
			
			String service_process = s.processName;
			String package_name = s.packageName;
			if(TextUtils.isEmpty(service_process) || package_name.equals(service_process)){
				throw new RuntimeException("push service need set process name!");
			}
		} catch (PackageManager.NameNotFoundException e) {
			String msg="packageName="+context.getPackageName()+" class="+TCMSService.class.getName();
			Log.e("ServiceChooseHelper","------------error:"+msg+"----"+e.getMessage());
			throw new RuntimeException("please set service for push!", e);
		}
         
        
    }

    public static ClientRegInfo chooseService(Context context, boolean shouldRestart) {
        return SDKHelper.chooseService(context, shouldRestart);
    }

    /**
     * The manifest check runs first, so a misconfigured app throws before anything is registered.
     */
    public static void checkServiceAndReg(Context context, String appKey) {
        
        checkManifast(context);
        ClientRegInfo reg = new ClientRegInfo();
        reg.clientPriority = 14334076;
        reg.appKey = appKey;
        SDKHelper.regClient(context, reg);
    }
    
    /**
     * chooseService(context, true) also stops TCMSService in other registered packages before the
     * chosen one is started.
     */
    public static void startService(Context context, String xpushChannelKey) {
        ClientRegInfo localClientRegInfo = chooseService(context, true);
        PushLog.i(TAG, "ClientRegInfo, "+localClientRegInfo.appKey+" "+localClientRegInfo.appname);
        startService(context, localClientRegInfo.appname, 0, xpushChannelKey);
    }
    
    /**
     * Same as startService, but sends withLogin 1 instead of 0.
     */
    public static void startServiceWithLogin(Context context, String xpushChannelKey) {
        ClientRegInfo localClientRegInfo = chooseService(context, true);
        startService(context, localClientRegInfo.appname, 1, xpushChannelKey);
    }
    
    /**
     * appName carries the calling package while the component targets pkg, so the receiving
     * service learns which app asked; the channel key is added only when non-empty.
     */
    private static void startService(Context context,String pkg,int code, String xpushChannelKey) {
        Intent localIntent = new Intent();
        localIntent.putExtra("command",
                "xpushnative://xpush/serviceStart");
        localIntent.putExtra("withLogin", code);
        localIntent.putExtra("appName", context.getPackageName());
        if(!TextUtils.isEmpty(xpushChannelKey)){
            localIntent.putExtra("push_channel_key", xpushChannelKey);
        }
        PushLog.i(TAG, "startService, "+"xpushnative://xpush/serviceStart"
        		+" code:"+code+" conetxt.getPackageAppName:"
        		+context.getPackageName()+" appname:"+pkg
        		+" tcmsservicename:"+TCMSService.class.getName());
        /*componentname 包名要与service所在包名相同*/
        localIntent.setComponent(new ComponentName(pkg, TCMSService.class.getName()));
        try {
			// startService returns the service's component when the service exists, or null when
			// it could not be found; exceptions are logged rather than thrown.
			ComponentName comp = context.startService(localIntent);
			if(comp != null) {
				PushLog.i(TAG, "TcmsService alread started by "+comp.getPackageName()+" I'm "+pkg);
			} else {
				PushLog.i(TAG, "TcmsService not started before. I'm "+pkg);
			}
		} catch (Exception e) {
			PushLog.e(TAG, "start TcmsService exception from "+pkg, e);
		}
    }

	  public static void startService(Context context,String pkg, String xpushChannelKey) {
	        startService(context,pkg,0, xpushChannelKey);
	    }
	  
	  /**
	   * Passing false to chooseService means no other package is stopped; only the chosen package
	   * gets the stop command.
	   */
	  public static void stopService(Context context) {
	        ClientRegInfo localClientRegInfo = chooseService(context, false);

	        stopService(context, localClientRegInfo.appname);

	  }
	  
	  public static void stopService(Context context,String pkg) {

			Intent localIntent = new Intent();
			localIntent.putExtra("command",
					"xpushnative://xpush/serviceStop");
			localIntent.setComponent(new ComponentName(
					pkg, TCMSService.class.getName()));
			context.startService(localIntent);

	  }

	    
    
}
