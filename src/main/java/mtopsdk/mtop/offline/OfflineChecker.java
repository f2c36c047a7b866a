package mtopsdk.mtop.offline;

import anetwork.channel.http.NetworkStatusHelper;

import mtopsdk.mtop.MtopBuilder;
import mtopsdk.mtop.cache.config.CacheConfigManager;
import mtopsdk.mtop.cache.domain.ApiCacheDo;

/**
 * Description: 离线请求属性检测器
 */
public class OfflineChecker {

    /**
     * Every request for an offline-capable API is counted. Those made while the network is down
     * are also counted separately, and only they return true.
     */
    public static boolean isNeedOffline(MtopBuilder builder) {
        boolean needOffline = false;
        OfflineRequestStatistic offlineRequestStatistic = OfflineRequestStatistic.getInstance();
        if (isOfflineApi(builder)) {
            offlineRequestStatistic.onTotalOpCount();
            if (isNetworkOffline()) {
                offlineRequestStatistic.onOfflineOpCount();
                needOffline = true;
            }
        }
        return needOffline;
    }

    public static boolean isNetworkOffline() {
        return NetworkStatusHelper.getStatus() == NetworkStatusHelper.NetworkStatus.NO;
    }

    /**
     * to judge if the builder is offline operation
     *
     * @param builder MtopBuilder instance
     * @return true if it is offline operation, other wise false
     */
    private static boolean isOfflineApi(MtopBuilder builder) {
        // An API is offline-capable only when a cache config exists for its key and has offlineOp
        // set.
        ApiCacheDo apiCacheDo = CacheConfigManager.getInstance().getApiCacheDoByKey(builder.getMtopRequest().getKey());
        return apiCacheDo != null && apiCacheDo.offlineOp;
    }

    /**
     * to check if the new network status is recover
     *
     * @param previous previous network status
     * @param current  current  network status
     * @return true if the network went from offline to online
     */
    public static boolean isNetworkRecover(NetworkStatusHelper.NetworkStatus previous, NetworkStatusHelper.NetworkStatus current) {
        // This relies on the enum order. Any status declared at or before NO counts as offline,
        // and any declared after it as online.
        return previous.ordinal() <= NetworkStatusHelper.NetworkStatus.NO.ordinal()
                && current.ordinal() > NetworkStatusHelper.NetworkStatus.NO.ordinal();
    }
}
