/*
 * Listens for the switch-config broadcast and, when its action matches the one ConfigContainer
 * maps to "mtopsdk_android_switch", ignoring case, rebuilds SwitchConfigManager's security and
 * response-sign API lists. The rebuild runs on the default thread pool, not in onReceive.
 */
package mtopsdk.mtop.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taobao.wswitch.container.ConfigContainer;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.util.MtopThreadPools;

/**
 * mtopsdk Sdk开关broadcast接收器    
 */
public class SwitchConfigReceiver extends BroadcastReceiver {
    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null){
            String actionName = intent.getAction();
            // The blank check comes first, so a null action never reaches equalsIgnoreCase, and
            // broadcasts with any other action are ignored.
            if(!StringUtils.isBlank(actionName) && actionName.equalsIgnoreCase(ConfigContainer.getInstance().getIntentActionName("mtopsdk_android_switch"))){
                TBSdkLog.i("mtopsdk.SwitchConfigReceiver", "[onReceive]  received  broadcast. actionName=" + actionName);
                updateConfigsInBackground();
            }
        }
    }
    
    private void updateConfigsInBackground(){
        // Security list first, then the response-sign list, the same order as the local load at
        // init.
        Runnable parseSdkSwitchConfigBroadcastTask = new Runnable(){
            @Override
            public void run(){
                SwitchConfigManager.getInstance().updateSecurityAppKeyApiList();
                SwitchConfigManager.getInstance().updateValidateRespSignApiList();
            }
        };
        try{
            MtopThreadPools.getDefaulThreadPoolExecutor().submit(parseSdkSwitchConfigBroadcastTask);
            TBSdkLog.d("mtopsdk.SwitchConfigReceiver",  "submit parseSdkSwitchConfigBroadcast task to ThreadPool");
        }catch(Throwable e){
            TBSdkLog.e("mtopsdk.SwitchConfigReceiver", "[parseSdkSwitchConfigBroadcast]submit parseSdkSwitchConfigBroadcast task to ThreadPool error ---" + e.toString());
        }
    }
}
