/*
 * Holds process-wide network settings and starts the network components once per process. init
 * starts the status listener, DNS, cookie store, preferences, monitor and degradation setup in
 * that order, then runs user state setup on a separate thread. setHosts must be called before init
 * to change the hosts passed to DnsOptimizer.start.
 */
package anetwork.channel.http;

import android.content.Context;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import mtopsdk.common.util.TBSdkLog;

import anetwork.channel.e.NetworkPrefs;
import anetwork.channel.degrade.spdy.DegradableNetwork;
import anetwork.channel.dns.DnsManager;
import anetwork.channel.dns.DnsOptimizer;

public class NetworkSdkSetting {

    static javax.net.ssl.SSLSocketFactory sslSocketFactory;
    static HostnameVerifier hostnameVerifier;

    public static Context context;
   
    protected static final String CAUGHT_TAG = "ANet.UncaughtExceptionHandler";

    private static String[] hosts = new String[] { "gateway.example" };

    /**
     * it's initialized or not
     */
    static Boolean initialized = false;

    /**
     * Initializes the network components once; later calls do nothing.
     */
    public static void init(final Context ctx) {
       
        try {
            if (ctx != null) {
                synchronized (initialized) {
                    if (!initialized) {
                        // Setting the flag before the components start means a failure part way is
                        // caught below and a later call does not try again.
                        initialized = true;
                        context = ctx;

                        NetworkStatusHelper.startListener(ctx);

                        DnsManager.init(ctx);
                        DnsOptimizer.start(hosts);

                        anetwork.channel.cookie.CookieStore.onCreate(ctx);
                        
                        NetworkPrefs.init(ctx);

                        anetwork.channel.monitor.NetworkMonitor.init(ctx);
                        DegradableNetwork.init();
                        
                        // User state setup runs on its own thread so init does not wait for it.
                        new Thread(new Runnable() {
							@Override
							public void run() {
                             mtopsdk.xstate.UserStateHelper.init(ctx);
							}
						}).start();
                    }
                }
            }
        } catch (Throwable tr) {
            TBSdkLog.w("ANet.NetworkSdkSetting", "[init]", tr);
        }

    }

    public static void setHosts(String[] hosts) {
        NetworkSdkSetting.hosts = hosts;

    }


    public static void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        NetworkSdkSetting.sslSocketFactory = sslSocketFactory;
    }

    public static void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        NetworkSdkSetting.hostnameVerifier = hostnameVerifier;
    }

    public static void setStopHttpDns(boolean stopHttpDns) {
        DnsManager.setStopHttpDns(stopHttpDns);
    }

}
