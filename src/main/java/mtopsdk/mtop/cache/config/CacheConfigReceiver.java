/*
 * Reacts to the config-center broadcast for the API cache block table by rereading that table on a
 * pool thread. Each block that is new or has a higher version v gets its detail JSON downloaded
 * over HTTP. The detail is handed to CacheConfigManager for the BlockCache, the runtime maps and
 * local storage.
 */
package mtopsdk.mtop.cache.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import anetwork.channel.Response;
import anetwork.channel.entity.RequestImpl;
import anetwork.channel.http.HttpNetwork;

import com.alibaba.fastjson.JSON;
import com.taobao.wswitch.container.ConfigContainer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.config.MtopConfig;
import mtopsdk.mtop.cache.domain.ApiCacheBlockConfig;
import mtopsdk.mtop.cache.domain.ApiCacheDetail;
import mtopsdk.mtop.domain.ProtocolEnum;
import mtopsdk.mtop.util.MtopThreadPools;

/**
 * MTOP接口级缓存配置广播事件的接收者。
 */
public class CacheConfigReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
        if (intent == null){
            return;
        }
        String action = intent.getAction();
        if (StringUtils.isBlank(action)){
            return;
        }
        
        // The expected action is looked up from ConfigContainer on each broadcast and compared
        // ignoring case. Other actions are ignored.
        if (action.equalsIgnoreCase(ConfigContainer.getInstance().getIntentActionName("mtopsdk_apicache_blockinfo"))){
            TBSdkLog.i(TAG, "[onReceive]  received cacheconfig broadcast. actionName=" + action);
            scheduleCacheParse();
        }
	}
	
	/**
     * 解析Cache的Update任务。放到ThreadPool中执行。
     */
    private void scheduleCacheParse(){
        // onReceive runs on the main thread for a receiver registered without a Handler. The table
        // read and the network download are therefore moved to the default pool.
        Runnable updateTask = new Runnable() {
            @Override
            public void run() {
            	Map<String, ApiCacheBlockConfig> blockConfigMap = CacheConfigManager.getInstance().queryCacheBlockConfigFromConfigCenter();
            	if (blockConfigMap != null && !blockConfigMap.isEmpty()) {
            		applyBlockConfigs(blockConfigMap);
            	}
            }
        };
        
        try{
            ExecutorService service = MtopThreadPools.getDefaulThreadPoolExecutor();
            service.submit(updateTask);
            TBSdkLog.d(TAG, "submit parse CacheConfig task to ThreadPool");
        }catch (Exception e){
            // A rejected submission is logged, and the update is dropped until the next broadcast.
            TBSdkLog.e(TAG, "[updateApiCacheBlockSetting]submit updateTask to ThreadPool error ---" + e.toString());
        }
    }
    
    /**
     * 将接口级缓存配置转换为接口缓存对象并更新到运行时接口级缓存组中。
     */
    private void applyBlockConfigs(Map<String, ApiCacheBlockConfig> blockConfigMap) {
    	if (blockConfigMap == null) {
    		return;
    	}
    	CacheConfigManager configMgr = CacheConfigManager.getInstance();
    	ApiCacheDetail detail;
    	ApiCacheBlockConfig oldConfig;
    	for (Map.Entry<String, ApiCacheBlockConfig> e : blockConfigMap.entrySet()) {
    		String blockName = e.getKey();
    		ApiCacheBlockConfig blockConfig = e.getValue();
    		
    		oldConfig = configMgr.getApiCacheBlockConfigByBlockName(blockName);
			// A block is fetched only when it is unknown or its new v is greater. For example, a
			// stored v 3 with an incoming v 4 triggers a download, while an incoming v 3 keeps the
			// current settings.
			if (oldConfig == null || oldConfig.v < blockConfig.v) {
				// 取apiCache明细
				detail = this.fetchApiCacheDetail(e.getValue().url);
				// A failed download ends the loop. The remaining blocks, in HashMap iteration
				// order, wait for the next broadcast.
				if (detail != null) {
					// 获取成功就更新到ConfigManager中
					configMgr.setCacheBlockConfig(detail.cacheBlock);
					configMgr.updateRuntimeApiCache(blockName, detail, blockConfig);
					configMgr.saveApiCacheDetail(detail);
				} else {
					// 如果不能获取apiCache明细，那么以后的配置本次可以跳过。
					break;
				}
			}
		}
	}
    
    /**
     * 从cdn获取ApiCacheDetailDo对象。
     * 
     * @return ApiCacheDetailDo如果处理成功，返回ApiCacheDetailDo对象，null表示处理失败
     */
    private ApiCacheDetail fetchApiCacheDetail(String cdnUrl) {
        if (StringUtils.isBlank(cdnUrl)) {
        	TBSdkLog.e(TAG, "[getApiCacheDetailDoFromCDN] invalid cdn url");
            return null;
        }
        URL url = null;
        try {
            // URLs without an http or https scheme get ProtocolEnum's HTTP prefix, and a malformed
            // result returns null.
            if (!cdnUrl.startsWith(ProtocolEnum.HTTP.getProtocol()) && !cdnUrl.startsWith("https://")) {
                url = new URL(ProtocolEnum.HTTP.getProtocol() + cdnUrl);
            } else {
                url = new URL(cdnUrl);
            }
        } catch (Exception e) {
        	TBSdkLog.e(TAG, "[getApiCacheDetailDoFromCDN] generate URL address error.---" + e.toString());
            return null;
        }
        ApiCacheDetail apiCacheBlockDo = null;
        HttpNetwork networkInstance = new HttpNetwork(MtopConfig.getInstance().getGlobalContext()); 
        
        // syncSend blocks this pool thread until the response arrives.
        Response response = networkInstance.syncSend(new RequestImpl(url), null); 
        // Only status 200 with a body is parsed, decoded as UTF-8. Anything else, or a parse
        // failure, yields null.
        if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK && response.getBytedata() != null) {
        	try {
				apiCacheBlockDo = JSON.parseObject(
						new String(response.getBytedata(), "utf-8"),
						ApiCacheDetail.class);
			} catch (Throwable e) {
                TBSdkLog.e(TAG, "[getApiCacheDetailDoFromCDN]parse apiCacheDetailDo json from cdn error ---" + e.toString());
			}
        } else {
            TBSdkLog.e(TAG, "[getApiCacheDetailDoFromCDN] get apiCacheDetailDo  from cdn failed.");
        }
        return apiCacheBlockDo;
    }
    
	private final static String TAG = "mtopsdk.CacheConfigReceiver";
}
