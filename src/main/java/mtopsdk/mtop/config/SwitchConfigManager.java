/*
 * Keeps the SDK's switch settings in step with configuration from ConfigContainer's
 * "mtopsdk_android_switch" group. initConfigReceiverAndLoadLocalConfig registers the broadcast
 * receivers, loads local cache settings, builds the API-name sets in ApiConfigRegistry, and then
 * restores stored per-API configs. Each switch list is a JSON string array whose names are
 * lower-cased before they go into a set. updateAndStoreApiConfig puts a config into the registry
 * at once and persists it on the default thread pool, and loadLocalApiConfigs reads those configs
 * back on a later init. The instance is a lazily built singleton, and the receiver reference is
 * static and shared.
 */
package mtopsdk.mtop.config;

import android.content.Context;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSON;
import com.taobao.wswitch.container.ConfigContainer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import mtopsdk.common.util.ConfigStoreManager;
import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.cache.config.CacheConfigManager;
import mtopsdk.mtop.util.MtopThreadPools;

/**
 * mtop sdk内部配置管理类
 */
public class SwitchConfigManager {
    /**
     * Volatile is needed by the double-checked locking in getInstance, so no thread sees a
     * half-built instance.
     */
    private static volatile SwitchConfigManager         instance        = null;    
    private final String                 tag             = "mtopsdk.SwitchConfigManager";
    /**
     * Holds the receiver created by the last registerSwitchConfigReceiver call, so
     * unRegisterSwitchConfigReceiver can unregister it.
     */
    private static SwitchConfigReceiver switchConfigReceiver = null;
    
    private SwitchConfigManager(){
      
    }

    /**
     * The unlocked check avoids taking the lock once the instance exists, and the second check
     * inside the lock stops two racing threads from each building one.
     */
    public static  SwitchConfigManager getInstance(){
        if(instance == null){
            synchronized(SwitchConfigManager.class){
                if(instance == null){
                    instance = new SwitchConfigManager();                       
                }
            }
        }
        return instance;
    }
              
    /**
     * register broadcast receiver to receive mtopsdk_android_switch groupBroadcast config
     * @param context
     * @param actionName
     */
    public void registerSwitchConfigReceiver(Context context, String actionName) {
        if(context == null){
            TBSdkLog.e(tag, "[registerSwitchConfigReceiver] Context is null");
            return;
        }
        switchConfigReceiver = new SwitchConfigReceiver();       
        try {
            if(StringUtils.isBlank(actionName)){
                TBSdkLog.e(tag, "[registerSwitchConfigReceiver] actionName is blank");
                return;
            }           
            IntentFilter filter = new IntentFilter(actionName);
            // Any exception from registration is caught below and only logged, so the caller is
            // not told of failure.
            context.registerReceiver(switchConfigReceiver, filter);
            TBSdkLog.d(tag, "registerSwitchConfigReceiver succeed.actionName=" + actionName);
        } catch (Exception e) {
            TBSdkLog.e(tag, "registerSwitchConfigReceiver failed", e);
        }
    }
    
    /**
     * unregister switch config broadcast receiver
     * @param context
     */
    public void unRegisterSwitchConfigReceiver(Context context) {
        if(context == null){
            TBSdkLog.e(tag, "[unRegisterSwitchConfigReceiver] Context is null");
            return;
        }   
        try {
            if(switchConfigReceiver != null){
                context.unregisterReceiver(switchConfigReceiver);
                // Cleared so that a second unregister call does nothing instead of unregistering
                // the same receiver again.
                switchConfigReceiver = null;
            }
        } catch (Exception e) {
            TBSdkLog.e(tag, "unRegisterCacheConfigReceiver failed", e);
        }
    }
    
    /**
     * 注册mtopsdk sdk开关配置广播接收器    
     */
    private void registerConfigReceiver(){
        // The group's action mapping is added before its action name is looked up, and no receiver
        // is registered when the lookup returns blank.
        ConfigContainer.getInstance().addIntentActionNameMapping(new String[]{"mtopsdk_android_switch"});
        String actionName = ConfigContainer.getInstance().getIntentActionName("mtopsdk_android_switch");
        if(StringUtils.isNotBlank(actionName)){
            registerSwitchConfigReceiver(MtopConfig.getInstance().getGlobalContext(), actionName);
        }
    }
    
  
    /**
     * 加载本地Sdk开关配置 
     */
    private void loadLocalSwitchSetting() {
        updateSecurityAppKeyApiList();
        updateValidateRespSignApiList();
        TBSdkLog.d(tag, "initLoaclSwitchSetting succeed.");
    }
    
    /**
     * 初始化配置接收器并加载本地配置
     */
    public void initConfigReceiverAndLoadLocalConfig(){
        // The order is fixed: cache receiver, switch receiver, local cache settings, switch lists,
        // then stored API configs.
        CacheConfigManager.getInstance().initCacheConfigReceiverRegister();
        registerConfigReceiver();
        CacheConfigManager.getInstance().initLoaclCacheSetting();
        loadLocalSwitchSetting();
        loadLocalApiConfigs();
    }
    
    /**
     * 根据配置更新需要安全加密参数的列表
     */
    public void updateSecurityAppKeyApiList(){
        //处理我们指定需要安全加密的接口列表
        TBSdkLog.d(tag, "updateSecurityAppKeyApiList called");
        // Included names are only added to the set and it is never cleared here, so entries build
        // up across calls until an exclude list removes them.
        String securityAppKeyApiListStr = ConfigContainer.getInstance().getConfig(MtopConfig.getInstance().getGlobalAppKey(), "mtopsdk_android_switch", "includeApiList", "");
        if(StringUtils.isNotBlank(securityAppKeyApiListStr)){
            try{
                // Each list has its own try block, so a malformed include list is logged and the
                // exclude list is still applied.
                List<String> securityApiList = JSON.parseArray(securityAppKeyApiListStr, String.class);
                if(securityApiList != null && !securityApiList.isEmpty()){
                    for(String securityApiName : securityApiList){
                        if(securityApiName != null){
                            // Names are stored lower-cased, so "A.Get" and "a.get" collapse to one
                            // entry.
                            ApiConfigRegistry.getInstance().getSecurityApiSets().add(securityApiName.toLowerCase());
                        }
                    }
                    TBSdkLog.d(tag, "parse and include security appkey apiList succeed");  
                }
            }catch(Throwable e){
                TBSdkLog.e(tag, "[updataSecurityAppKeyApiList]parse and include security appkey apiList error ---" + e.toString());
            }
        }
        
        //处理需要排除的条目    
        securityAppKeyApiListStr = ConfigContainer.getInstance().getConfig(MtopConfig.getInstance().getGlobalAppKey(), "mtopsdk_android_switch", "excludeApiList", "");
        // Exclusions run after inclusions, so with include ["a.get","b"] and exclude ["A.GET"] the
        // set gains only "b".
        if(StringUtils.isNotBlank(securityAppKeyApiListStr)){
            try{
                List<String> securityApiList = JSON.parseArray(securityAppKeyApiListStr, String.class);
                if(securityApiList != null && !securityApiList.isEmpty()){
                    for(String securityApiName : securityApiList){
                        if(securityApiName != null){
                            ApiConfigRegistry.getInstance().getSecurityApiSets().remove(securityApiName.toLowerCase());
                        }
                    }
                    TBSdkLog.d(tag, "parse and exclude security appkey apiList succeed");  
                }
            }catch(Throwable e){
                TBSdkLog.e(tag, "[updataSecurityAppKeyApiList]parse and exclude security appkey apiList error ---" + e.toString());
            }
        }
    }
    
    /**
     * 更新需要验证返回结果签名的api列表
     */
    public void updateValidateRespSignApiList(){
        TBSdkLog.d(tag, "updateValidateRespSignApiList called");
        try{
            String validateRespSignApiListStr = ConfigContainer.getInstance().getConfig(MtopConfig.getInstance().getGlobalAppKey(), "mtopsdk_android_switch", "validateRespSignApiList", "");
            Set<String> validateSignApiSets = ApiConfigRegistry.getInstance().getValidateRespSignApiSets();
            
            // Unlike the security list, this set is rebuilt on each call, so a blank, empty or
            // unparsable config leaves it empty.
            if(!validateSignApiSets.isEmpty()){
                validateSignApiSets.clear();
            }
            if(StringUtils.isBlank(validateRespSignApiListStr)){
                return;
            }

            // A parse error jumps to the outer catch after the clear, so the set stays empty.
            List<String> validateSignApiList = JSON.parseArray(validateRespSignApiListStr, String.class);
            if(validateSignApiList == null || validateSignApiList.isEmpty()){
                return;
            }
            for(String validateSignApiName : validateSignApiList){
                if(validateSignApiName != null){
                    validateSignApiSets.add(validateSignApiName.toLowerCase());
                }
            }
            TBSdkLog.d(tag, "[updateValidateRespSignApiList]parse and update validate response sign apiList succeed");
        }catch(Throwable e){
            TBSdkLog.e(tag, "[updateValidateRespSignApiList]parse and update validate response sign apiList error ---" + e.toString());
        }
    }

    /**
     * 更新ApiConfig到Context并执行本地存储apiConfig任务
     * @param apiConfig
     */
    public void updateAndStoreApiConfig(final ApiConfig apiConfig) {
        // A config without a configVersion is ignored entirely, neither registered nor stored.
        if (apiConfig == null || apiConfig.configVersion == null){
            return;
        }
        // The same lower-cased name and version key is used for the registry and the store, so
        // loadLocalApiConfigs restores each config under its original key.
        final String apiKey = StringUtils.concatStr2LowerCase(apiConfig.apiName, apiConfig.apiVersion);
        if (StringUtils.isBlank(apiKey)) {
            return;
        }
        //1. 更新到context中
        ApiConfigRegistry.getInstance().setApiConfig(apiKey, apiConfig);
        if (TBSdkLog.isPrintLog()) {
            TBSdkLog.d(tag, "[updataAndStoreApiConfig]updata runtime apiconfig,apiKey=" + apiKey + ",apiconfig=" + apiConfig.toString());
        }
        //2.执行本地存储apiConfig任务
        Runnable storeApiConfigTask = new Runnable() {
            @Override
            public void run() {
                try {
                    //serialize ApiConfig
                    String apiConfigJson = JSON.toJSONString(apiConfig);
                    if (StringUtils.isNotBlank(apiConfigJson)) {
                        //store ApiConfig
                        ConfigStoreManager.getInstance().saveConfigItem(MtopConfig.getInstance().getGlobalContext(), getApiConfigStoreName(),
                            apiKey, apiConfigJson);
                        if (TBSdkLog.isPrintLog()) {
                            TBSdkLog.d(tag, "[updataAndStoreApiConfig]store apiconfig succeed,apiKey=" + apiKey + ",apiConfigJson=" + apiConfigJson);
                        }
                    }
                } catch (Exception e) {
                    TBSdkLog.e(tag, "[updataAndStoreApiConfig] serialize and store apiConfig error --- " + e.toString());
                }
            }
        };
        try {
            // If submission fails, the config stays in the registry for this run but is not
            // persisted, so it is lost at the next init.
            MtopThreadPools.getDefaulThreadPoolExecutor().submit(storeApiConfigTask);
        } catch (Exception e) {
            TBSdkLog.e(tag, "submit storeApiConfigTask to ThreadPool error ---" + e.toString());
        }
    }

    /**
     * The global app version is appended to the store name, so configs saved under one app version
     * are read back only while it is current; a null version uses the bare prefix.
     */
    private String getApiConfigStoreName() {
        return MtopConfig.getInstance().getGlobalAppVersion() != null ? "ApiConfigStore" + MtopConfig.getInstance()
            .getGlobalAppVersion() :
            "ApiConfigStore";
    }
    
    /**
     * 加载本地存储的ApiConfigs
     */
    private void loadLocalApiConfigs() {
        //获取所有本地存储的ApiConfig
        Map<String, String> allApiConfigItems = ConfigStoreManager.getInstance()
            .getAllConfigItems(MtopConfig.getInstance().getGlobalContext(), getApiConfigStoreName());
        // A null or empty store loads nothing and logs nothing.
        if (allApiConfigItems != null && !allApiConfigItems.isEmpty()) {
            //循环遍历 解析并更新到context
            for (Map.Entry<String, String> entry : allApiConfigItems.entrySet()) {
                // Each entry is parsed on its own, so one malformed entry is logged and skipped
                // without stopping the rest.
                try {
                    ApiConfig apiConfig = JSON.parseObject(entry.getValue(), ApiConfig.class);
                    // A null parse result is skipped rather than put into the registry.
                    if (apiConfig != null) {
                        ApiConfigRegistry.getInstance().setApiConfig(entry.getKey(), apiConfig);
                    }
                } catch (Exception e) {
                    TBSdkLog.e(tag, "[initLocalApiConfigSetting] parse apiConfigStr from localStore error.---" + e.toString());
                }
            }
            TBSdkLog.d(tag, "[initLocalApiConfigSetting]load  apiconfigs from localStore succeed.");
        }
    }
}
