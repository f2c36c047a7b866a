/*
 * Keeps the per-API cache settings in memory and on local storage. Block configs come from the
 * config center under group mtopsdk_apicache_blockinfo, and each block's detail comes from
 * ConfigStore. updateRuntimeApiCache merges the two into blockConfigMap by block name and into
 * apiCacheDoMap by lower-cased API key. initLoaclCacheSetting runs this merge at start-up from
 * stored details. The receiver registered by initCacheConfigReceiverRegister fetches newer
 * details, saves them through saveApiCacheDetail and pushes block settings into the lazily built
 * BlockCache. Lookups read the Hashtables, whose single operations are synchronized.
 */
package mtopsdk.mtop.cache.config;

import android.content.Context;
import android.content.IntentFilter;

import anetwork.network.cache.BlockCache;
import anetwork.network.cache.CacheBlockConfig;

import com.alibaba.fastjson.JSON;
import com.taobao.wswitch.container.ConfigContainer;
import com.taobao.wswitch.model.Config;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import mtopsdk.common.util.ConfigStoreManager;
import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.config.MtopConfig;
import mtopsdk.mtop.cache.domain.ApiCacheBlockConfig;
import mtopsdk.mtop.cache.domain.ApiCacheBlockDo;
import mtopsdk.mtop.cache.domain.ApiCacheDetail;
import mtopsdk.mtop.cache.domain.ApiCacheDo;

/**
 * 接口级缓存配置管理器<br/>
 * 对接口级缓存配置进行缓存<br/>
 * 将配置信息存在本地的ConfigStore中，对配置信息和接口缓存配置对象ApiCacheDo进行缓存
 *
 */
public class CacheConfigManager {
	/**
	 * Static, so that register and unregister share one receiver instance. Each register call
	 * replaces it.
	 */
	private static CacheConfigReceiver cacheConfigReceiver = null;
	/** 接口级缓存配置对象ApiCacheDo缓存<br/> */
	private Hashtable<String, ApiCacheDo> apiCacheDoMap;
	/** blockName下的接口级缓存块配置对象ApiCacheBlockConfig的缓存 */
	private Hashtable<String, ApiCacheBlockConfig> blockConfigMap;
	/**
	 * Created on the first setCacheBlockConfig call with a usable block name, not in the
	 * constructor.
	 */
	private BlockCache blockCache;

	/**
	 * volatile lets the double-checked creation in getInstance publish a fully built object to
	 * other threads.
	 */
	private static volatile CacheConfigManager instance = null;

	private CacheConfigManager() {
		apiCacheDoMap = new Hashtable<String, ApiCacheDo>();
		blockConfigMap = new Hashtable<String, ApiCacheBlockConfig>();
	}

	/**
	 * Gets the single instance of CacheConfigManager.
	 *
	 * @return     single instance of CacheConfigManager
	 */
    public static CacheConfigManager getInstance() {
        if (instance == null) {
            synchronized (CacheConfigManager.class) {
                if (instance == null) {
                    instance = new CacheConfigManager();
                }
            }
        }
        return instance;
    }
    
	/**
	 * 注册缓存配置变更广播
	 *
	 * @param context
	 */
    public void registerCacheConfigReceiver(Context context, String action) {
        if(context == null){
            TBSdkLog.e(TAG, "[registerCacheConfigReceiver] Context is null");
            return;
        }
        cacheConfigReceiver = new CacheConfigReceiver();
        try{
            if(StringUtils.isBlank(action)){
                TBSdkLog.e(TAG, "[registerCacheConfigReceiver] actionName is blank");
            } else {
                IntentFilter filter = new IntentFilter(action);
                // Registration goes through the given Context, and any exception from it is logged
                // and not rethrown.
                context.registerReceiver(cacheConfigReceiver,filter);
                TBSdkLog.i(TAG, "registerCacheConfigReceiver succeed.actionName=" + action);
            }
        }catch(Exception e){
        	TBSdkLog.e(TAG, "registerCacheConfigReceiver failed", e);
        }
	}
	
    /**
     * 取消注册缓存配置变更广播
     *
     * @param context
     */
    public void unRegisterCacheConfigReceiver(Context context){
        if(context == null){
            TBSdkLog.e(TAG, "[unRegisterCacheConfigReceiver] Context is null");
            return;
        }
        try{
            if(cacheConfigReceiver != null){
                // The field is cleared afterwards so that a second call does not unregister the
                // same receiver again.
                context.unregisterReceiver(cacheConfigReceiver);
                cacheConfigReceiver = null;
            }
        }catch(Exception e){
        	TBSdkLog.e(TAG, "unRegisterCacheConfigReceiver failed", e);
        }
    }

    /**
     * 把接口级缓存块配置加到blockConfigMap缓存中
     *
     * @param blockName
     * @param blockConfig
     */
    public void addApiCacheBlockConfigToGroup(String blockName, ApiCacheBlockConfig blockConfig) {
        // Blank names or null configs are ignored, and an existing entry with the same name is
        // replaced.
        if (!StringUtils.isBlank(blockName) && blockConfig != null) {
            blockConfigMap.put(blockName, blockConfig);
        }
    }

    /**
     * 把httpcache配置加到apiCacheDoMap缓存中
     *
     * @param key
     * @param httpCacheDo
     */
    public void addApiCacheDoToGroup(String key, ApiCacheDo httpCacheDo) {
        if (!StringUtils.isBlank(key) && httpCacheDo != null) {
            apiCacheDoMap.put(key, httpCacheDo);
        }
    }

    /**
     * 初始化本地httpcache设置<br/>
     * 先从配置中心读取缓存配置表，再从本地读取对应的缓存块明细并更新到运行时缓存中
     *
     */
    public void initLoaclCacheSetting() {
        // Returns null when the config center has no table, in which case nothing is loaded.
        Map<String, ApiCacheBlockConfig> apiCacheBlockConfigMap = queryCacheBlockConfigFromConfigCenter();
        if (apiCacheBlockConfigMap != null && !apiCacheBlockConfigMap.isEmpty()) {
        	String blockName = null;
        	ApiCacheBlockConfig blockConfig = null;
        	ApiCacheDetail acb = null;
            for (Map.Entry<String, ApiCacheBlockConfig> e : apiCacheBlockConfigMap.entrySet()) {
                blockName = e.getKey();
                blockConfig = e.getValue();
                // Blocks without a stored detail get no runtime entries in this pass.
                acb = queryApiCacheDetail(blockName);
                if (acb != null) {
                    updateRuntimeApiCache(blockName, acb, blockConfig);
                }
            }
            TBSdkLog.d(TAG, "initLoaclCacheSetting succeed.");
        } else {
            TBSdkLog.d(TAG, "[initLoaclCacheSetting]apiCacheBlockConfigMap queryed from ConfigCenter is blank");
        }
    }

    /**
     * 注册CacheConfigReceive，监听接口线缓存明细变更
     */
    public void initCacheConfigReceiverRegister() {
        // The action name mapping must be added before it can be looked up. If the container
        // yields a blank name, no receiver is registered.
        ConfigContainer.getInstance().addIntentActionNameMapping(new String[] { "mtopsdk_apicache_blockinfo" });
        String actionName = ConfigContainer.getInstance().getIntentActionName("mtopsdk_apicache_blockinfo");

        if (StringUtils.isNotBlank(actionName)){
        	this.registerCacheConfigReceiver(MtopConfig.getInstance().getGlobalContext(), actionName);
        }
    }

    /**
     * 将接口级缓存块明细序列化后保存到ConfigStore中
     *
     * @param apiCacheDetailDo
     */
    public void saveApiCacheDetail(ApiCacheDetail apiCacheDetailDo) {
    	// Needs cacheBlock because its blockName is the storage key. queryApiCacheDetail reads
    	// back the same group, prefix and name.
    	if (apiCacheDetailDo != null && apiCacheDetailDo.cacheBlock!= null) {
            try {
                // Serialization or storage failures are logged and swallowed, so the runtime maps
                // may hold a detail that was not persisted.
                String jsonStr = JSON.toJSONString(apiCacheDetailDo);
                ConfigStoreManager.getInstance().saveConfigItem(MtopConfig.getInstance().getGlobalContext(), KEY_GROUP_NAME,
                        KEY_BLOCK_PERFIX, apiCacheDetailDo.cacheBlock.blockName, jsonStr);
                TBSdkLog.d(TAG, "[saveApiCacheDetail]");
            } catch (Throwable e) {
                TBSdkLog.e(TAG, "[saveApiCacheDetail]serialize and save ApiCacheDetailDo  error ---" + e.toString());
            }
        }
    }
    
    /**
     * 根据ApiCacheBlockDo构造CacheBlockConfig并更新到BlockCache中。<br/>
     *
     * @param acbd
     */
	public void setCacheBlockConfig(ApiCacheBlockDo acbd) {
		if (acbd != null && !StringUtils.isBlank(acbd.blockName)) {
			if (this.blockCache == null) {
				// Context and root directory come from MtopConfig, so they must be set before the
				// first block config is applied.
				this.blockCache = new BlockCache(MtopConfig.getInstance().getGlobalContext(), MtopConfig.getInstance().getGlobalSaveFileRootDir());
			}
			// Each call builds a new config from the block's name, size and its compress, encrypt
			// and removable flags, and hands it to the BlockCache.
			CacheBlockConfig cbc = new CacheBlockConfig(acbd.blockName, acbd.blockSize, acbd.isCompress, acbd.isEncrypt, acbd.isRemovable);
			this.blockCache.setBlockConfig(cbc);
		}
	}
	
	/**
	 * 从ConfigStore中读取并反序列号接口级缓存块明细
	 * 
	 * @param blockName
	 * @return
	 */
	public ApiCacheDetail queryApiCacheDetail(String blockName) {
		ApiCacheDetail apiCacheBlockDoResult = null;
		if (StringUtils.isBlank(blockName)) {
			return apiCacheBlockDoResult;
		}
		String apiCacheDetailDoStr = ConfigStoreManager.getInstance().getConfigItem(MtopConfig.getInstance().getGlobalContext(),
				KEY_GROUP_NAME, KEY_BLOCK_PERFIX, blockName);
		// Missing or blank stored text returns null without logging. Unparsable text also yields
		// null, after an error log.
		if (!StringUtils.isBlank(apiCacheDetailDoStr)) {
			try {
				apiCacheBlockDoResult = JSON.parseObject(apiCacheDetailDoStr, ApiCacheDetail.class);
			} catch (Throwable e) {
				apiCacheBlockDoResult = null;
				TBSdkLog.e(TAG, "[queryApiCacheDetail] query and deserialize ApiCacheDetail error." + e.toString());
			}
			TBSdkLog.d(TAG, "[queryApiCacheDetail]query ApiCacheDetail with cacheBlockName=" + blockName);
		}

		return apiCacheBlockDoResult;
	}

    /**
     * 从配置中心获取接口级缓存配置表
     *
     * @return blockName:ApiCacheBlockConfig<br/>
     */
    public Map<String, ApiCacheBlockConfig> queryCacheBlockConfigFromConfigCenter() {
    	Map<String, ApiCacheBlockConfig> apiCacheBlockConfigMap = null;
        // Read under the global app key. Each data entry maps a block name to that block's config
        // as JSON.
        Config oriConfig = ConfigContainer.getInstance().getConfigByGroupName(MtopConfig.getInstance().getGlobalAppKey(),
                "mtopsdk_apicache_blockinfo");
        if (oriConfig != null) {
            Map<String, String> oriRemoteConfigMap = oriConfig.getData();
            // A null config or empty data gives null. A table whose entries are all invalid gives
            // an empty map instead.
            if (oriRemoteConfigMap != null && !oriRemoteConfigMap.isEmpty()) {
                apiCacheBlockConfigMap = new HashMap<String, ApiCacheBlockConfig>();
                for (Map.Entry<String, String> e : oriRemoteConfigMap.entrySet()) {
                	if (StringUtils.isBlank(e.getKey()) || StringUtils.isBlank(e.getValue())) {
                		if (TBSdkLog.isPrintLog()) {
                			TBSdkLog.e(TAG, "[queryCacheBlockConfigFromConfigCenter] invalid apiblock config.  key=" + e.getKey() + ",value=" + e.getValue());
                		}
                		continue;
                	}
                    try {
                    	ApiCacheBlockConfig apiCacheBlockConfig = JSON.parseObject(e.getValue(), ApiCacheBlockConfig.class);
                    	if (apiCacheBlockConfig != null) {
                    		// The map key overrides any block name inside the JSON, so the key is
                    		// the block's identity.
                    		apiCacheBlockConfig.blockName = e.getKey();
                    		apiCacheBlockConfigMap.put(e.getKey(), apiCacheBlockConfig);
                    	}
                    } catch (Throwable t) {
                        if (TBSdkLog.isPrintLog()){
                        	TBSdkLog.e(TAG, "[queryCacheBlockConfigFromConfigCenter] parse apiblock config error. key=" + e.getKey() + ",value=" + e.getValue());
                        }
                    }
                }
                TBSdkLog.d(TAG, "[queryCacheBlockConfigFromConfigCenter]  ");
            }
        }
        return apiCacheBlockConfigMap;
    }

	/**
	 * 将接口级缓存块配置明细apiCacheDetailDo更新到Hashtable保存的缓存对象中<br/>
	 * 
	 * @param blockName
	 * @param apiCacheDetailDo
	 */
	public void updateRuntimeApiCache(String blockName, ApiCacheDetail apiCacheDetailDo, ApiCacheBlockConfig apiCacheBlockConfig) {
		// All three arguments are required, otherwise the call does nothing.
		if (!StringUtils.isBlank(blockName) && apiCacheDetailDo != null && apiCacheBlockConfig != null) {
			// Attaches the detail's cacheBlock to the block config before the config is stored by
			// block name.
			apiCacheBlockConfig.cacheBlock = apiCacheDetailDo.cacheBlock;
            getInstance().addApiCacheBlockConfigToGroup(blockName, apiCacheBlockConfig);
            Map<String, ApiCacheDo> apiCacheDos = apiCacheDetailDo.apiInfo;
            if (apiCacheDos != null && !apiCacheDos.isEmpty()){
                for (Map.Entry<String, ApiCacheDo> entry : apiCacheDos.entrySet()) {
                    if (StringUtils.isBlank(entry.getKey()) || entry.getValue() == null)
                        continue;
                    // Each API entry is tagged with its block and stored under its lower-cased
                    // key, since getApiCacheDoByApiInfo looks keys up lower-cased. Entries are
                    // only added or replaced here, never removed.
                    entry.getValue().blockName = blockName;
                    getInstance().addApiCacheDoToGroup(entry.getKey().toLowerCase(), entry.getValue());
                }
            }
            TBSdkLog.d(TAG, "[updateRuntimeApiCache] update RuntimeApiCache with blockName=" + blockName);
        }  
	}
    
	/**
	 * 根据key获取缓存配置对象
	 * 
	 * @param key
	 * @return
	 */
	public ApiCacheDo getApiCacheDoByKey(String key) {
		// A plain case-sensitive Hashtable lookup, so the key must already be in the stored form.
		return StringUtils.isBlank(key) ? null : apiCacheDoMap.get(key);
	}
    
    /**
     * 根据apiName、version获取接口级缓存对象配置ApiCacheDo
     *
     * @param apiName apiName
     * @param version apiVersion
     * @return
     */
    public ApiCacheDo getApiCacheDoByApiInfo(String apiName,String version){
        ApiCacheDo apiCacheDo = null;
        if(!StringUtils.isBlank(apiName) && !StringUtils.isBlank(version)){
        	// StringUtils joins and lower-cases apiName and version to build the lookup key.
        	apiCacheDo = getApiCacheDoByKey(StringUtils.concatStr2LowerCase(apiName, version));
        }
        return  apiCacheDo;
    }
    
    /**
     * 根据blockName获取接口级缓存块配置对象ApiCacheBlockConfig
     *
     * @param blockName
     * @return ApiCacheBlockConfig
     */
    public ApiCacheBlockConfig getApiCacheBlockConfigByBlockName(String blockName) {
        return StringUtils.isBlank(blockName) ? null : blockConfigMap.get(blockName);
    }
    
	/**
	 *  本地接口级缓存配置表key常量
	 */
	private static final String KEY_BLOCK_PERFIX = "CACHE_BLOCK_PERFIX.";
	/**
	 * 配置中心中本地存储缓存配置的group
	 */
	private static final String KEY_GROUP_NAME = "CacheConfigStore";

	private final static String TAG = "mtopsdk.CacheConfigManager";
}
