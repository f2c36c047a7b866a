/*
 * Decides whether SPDY traffic to a host should fall back, combining a global switch, per-host
 * failure counters and the SPDY ports that DnsManager reports for the host. Each recorded failure
 * increments the host's counter, and once the counter reaches the threshold the host counts as
 * degraded until its counter is cleared. After init, a network listener wipes every counter when
 * the status changes to one whose ordinal is at or above G3. The counter map is touched only
 * inside synchronized static methods, so they share the class lock.
 */
package anetwork.channel.degrade.spdy;

import anetwork.channel.dns.DnsManager;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.http.NetworkStatusHelper.NetworkStatus;
import anetwork.channel.monitor.INetworkStatusListener;
import anetwork.channel.monitor.NetworkMonitor;

import java.net.URL;
import java.util.HashMap;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;

public class DegradableNetwork {
    private static final String TAG = "ANet.DegradableNetwork";
    private static boolean degradeSwitch = false;
    /**
     * A host is degraded once its counter reaches this value: with 5, the fifth
     * saveSpdyDegradeCache call for a host makes isExceeded return true.
     */
    private static int degradeThreshold = 5;
    /**
     * Keyed by the exact hostname string, so saveSpdyDegradeCache callers must pass the same value
     * that url.getHost() later returns.
     */
    private static HashMap<String, DegradeCounter> degradeCache =
            new HashMap<String, DegradeCounter>();
    /**
     * Captured at class load so the listener can tell a real status change from a repeated
     * notification.
     */
    private static NetworkStatus lastNetworkStatus = NetworkStatusHelper.getStatus();

    private static class DegradeCounter {
        private int count = 0;

        public void increment() {
            count++;
        }

        public int getCount() {
            return count;
        }

        public boolean isExceeded() {
            return count >= degradeThreshold;
        }
    }

    public static void init() {
        NetworkMonitor.addListener(new INetworkStatusListener() {
            @Override
            public void onNetworkStatusChanged(NetworkStatus networkStatus) {
                // Clears only on an actual change to a status at or above G3; moving to a
                // lower-ordinal status keeps the existing counters.
                if (lastNetworkStatus != networkStatus
                        && networkStatus.ordinal() >= NetworkStatus.G3.ordinal()) {
                    TBSdkLog.d(
                            TAG,
                            String.format(
                                    "network status change: %s -> %s, clear all degrade cache",
                                    lastNetworkStatus.name(), networkStatus.name()));
                    clearAll();
                }
                // Updated on every notification, so the next comparison is always against the
                // latest status.
                lastNetworkStatus = networkStatus;
            }

            @Override
            public void onNetworkQualityChanged() {
            }
        });
    }

    /**
     * Checks run in order: global switch, then failure count, then DNS support for the scheme. For
     * example, an https URL whose DnsInfo has spdySslPort 0 returns true, and so does a host with
     * no DnsInfo at all.
     */
    public static boolean isSpdyNeedDegrade(URL url, boolean https) {
        boolean needDegrade = false;
        if (degradeSwitch) {
            needDegrade = true;
        } else if (isDegradeCountExceed(url)) {
            needDegrade = true;
        } else if (https) {
            if (!DnsManager.isSupportSpdySslHost(url.getHost())) {
                needDegrade = true;
            }
        } else {
            if (!DnsManager.isSupportSpdyHost(url.getHost())) {
                needDegrade = true;
            }
        }
        return needDegrade;
    }

    /**
     * Unlike isSpdyNeedDegrade, this ignores DNS port information and only reports the switch or
     * an exceeded counter.
     */
    public static boolean isHostDegraded(URL url) {
        boolean isDegraded = degradeSwitch;
        if (!isDegraded) {
            isDegraded = isDegradeCountExceed(url);
        }
        return isDegraded;
    }

    /**
     * A null URL, or a host that never recorded a failure, yields false.
     */
    public static synchronized boolean isDegradeCountExceed(URL url) {
        boolean isExceed = false;
        if (url != null) {
            DegradeCounter degradeCounter = degradeCache.get(url.getHost());
            if (degradeCounter != null) {
                isExceed = degradeCounter.isExceeded();
            }
        }
        return isExceed;
    }

    /**
     * Blank hostnames are ignored, and a counter is created on the host's first failure.
     */
    public static synchronized void saveSpdyDegradeCache(String hostname) {
        if (StringUtils.isNotBlank(hostname)) {
            DegradeCounter degradeCounter = degradeCache.get(hostname);
            if (degradeCounter == null) {
                degradeCounter = new DegradeCounter();
                degradeCache.put(hostname, degradeCounter);
            }
            degradeCounter.increment();
            if (TBSdkLog.isPrintLog()) {
                TBSdkLog.d(TAG, "[saveSpdyDegradeCache] key:" + hostname + " degradeCount:"
                        + degradeCounter.getCount());
            }
        }
    }

    /**
     * When true, every host is degraded regardless of its counter.
     */
    public static synchronized void setSpdyDegradeSwitch(boolean isDegrade) {
        degradeSwitch = isDegrade;
    }

    public static synchronized void clearAll() {
        degradeCache.clear();
    }

    /**
     * Resets a single host, so its counting starts again from zero.
     */
    public static synchronized void clearDegradeCache(String hostname) {
        degradeCache.remove(hostname);
    }

}
