/*
 * Resolves a batch of hostnames in the background on the shared HTTP thread pool through the
 * system resolver. It skips the work entirely when there is no network. Each failed lookup is
 * logged and reported as an analytics event, and the loop then moves on to the next host.
 */
package anetwork.channel.dns;

import anetwork.channel.http.HttpThreadPool;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.http.NetworkStatusHelper.NetworkStatus;
import anetwork.channel.statist.StatisticsHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;

import mtopsdk.common.ut.analytics.UtAnalytics;
import mtopsdk.common.util.TBSdkLog;

public class DnsOptimizer {
    public static void start(final String[] hosts) {
        HttpThreadPool.getDefaulThreadPoolExecutor().submit(new Runnable() {
            @Override
            public void run() {
                NetworkStatus nt = NetworkStatusHelper.getStatus();
                // Without connectivity every lookup would fail, so the whole batch is skipped.
                if (nt == NetworkStatus.NO) {
                    return;
                }

                InetAddress address = null;
                for (int i = 0; i < hosts.length; i++) {
                    String host = hosts[i];
                    try {
                        // Each host is resolved independently, so one failure does not stop the
                        // others.
                        address = InetAddress.getByName(host);
                    } catch (UnknownHostException e) {
                        address = null;
                        TBSdkLog.e("ANet.DNSOptimize", "domain dns parse failed. host=" + host, e);
                        // Reports the failing host and the exception details under the
                        // network-exception page event.
                        UtAnalytics.commit("Page_Net_Exception",
                                65114, 201, "rt", host,
                                StatisticsHelper.getArgsMap("domain dns parse failed.", e));
                    }
                    if (address != null) {
                        address.getHostAddress();
                    }
                }
            }
        });
    }
}
