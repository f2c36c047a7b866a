/*
 * Public static entry point to network monitoring that forwards every call to one shared
 * NetworkMonitorImpl. init must run first: before it, each other method only logs a warning or
 * does nothing, and getNetworkSpeed reports Fast. Calls to start, stop, setMonitorConfig and
 * getNetworkSpeed each catch any Throwable thrown by the implementation and print it, so a failure
 * in the speed meter never reaches the caller.
 */
package anetwork.channel.monitor;

import android.content.Context;

import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.monitor.speed.NetworkSpeed;

import java.util.Map;

import mtopsdk.common.util.TBSdkLog;

public class NetworkMonitor {
    static NetworkMonitorImpl impl = null;
    private static long startTime;
    private static long stopTime;

    /**
     * Synchronized with the null check so that concurrent first calls create and initialise the
     * implementation and start the status listener exactly once. Later calls are no-ops even if
     * they pass a different context.
     */
    public synchronized static void init(Context context) {
        if (impl == null) {
            impl = NetworkMonitorImpl.getInstance();
            impl.init(context);
            NetworkStatusHelper.startListener(context);
        }
    }

    public static void start() {
        if (impl != null) {
            try {
                impl.start();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

        } else {
            TBSdkLog.w("Anet.Monitor", "Please call Monitor.init(context) frist");
        }
        // Recorded even when impl is null, unlike stopTime, which is only recorded after a real
        // stop.
        startTime = System.currentTimeMillis();
    }

    public static void stop() {
        if (impl != null) {
            try {
                impl.stop();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            stopTime = System.currentTimeMillis();
        } else {
            TBSdkLog.i("Anet.Monitor", "Please call Monitor.init(context) frist");
        }

    }

    public static void setMonitorConfig(Map<String, String> map) {
        if (impl != null) {
            try {
                impl.setMonitorConfig(map);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

        } else {
            TBSdkLog.i("Anet.Monitor", "Please call Monitor.init(context) frist");
        }

    }

    /**
     * Fast is the default, so callers get Fast both before init and when reading or converting the
     * measured code throws.
     */
    public static NetworkSpeed getNetworkSpeed() {
        NetworkSpeed networkSpeed = NetworkSpeed.Fast;
        if (impl != null) {
            try {
                int speed = impl.getNetworkSpeed();
                networkSpeed = NetworkSpeed.valueOfCode(speed);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        } else {
            TBSdkLog.i("Anet.Monitor", "Please call Monitor.init(context) frist");
        }

        return networkSpeed;
    }

    /**
     * Before init, the listener is dropped silently rather than queued, so listeners added too
     * early never receive callbacks.
     */
    public static void addListener(INetworkStatusListener listener) {
        if (impl != null) {
            impl.addListener(listener);
        }
    }

    public static void removeListener(INetworkStatusListener listener) {
        if (impl != null) {
            impl.removeListener(listener);
        }
    }

    /**
     * Relays status changes to the registered listeners. Before init it does nothing.
     */
    public static void NotifyNetworkStatusChanged(NetworkStatusHelper.NetworkStatus status) {
        if (impl != null) {
            impl.notifyNetworkStatusChanged(status);
        }

    }

    public static void NotifyNetworkQualityChanged() {
        if (impl != null) {
            impl.notifyNetworkQualityChanged();
        }

    }

}
