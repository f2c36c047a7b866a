package anetwork.channel.monitor.speed;

import android.content.Context;
import android.net.TrafficStats;

import anetwork.channel.scheduler.ScheduledTask;
import anetwork.channel.scheduler.TaskScheduler;

import java.util.Map;

import mtopsdk.common.util.TBSdkLog;

/**
 * Measures the app's download speed while started: every interval it reads how many bytes the
 * app has received since the last reading. Below the threshold the network counts as Slow. Until a
 * reading with traffic exists it counts as Fast.
 */
public class NetworkSpeedMeter {
    private static NetworkSpeedMeter instance;

    private final int uid;
    private int intervalMs = 5000;
    private long slowBytesPerSecond = 10 * 1024;
    private ScheduledTask task;
    private long lastBytes = -1;
    private long lastTime;
    private volatile NetworkSpeed speed = NetworkSpeed.Fast;

    private NetworkSpeedMeter(Context context) {
        this.uid = context.getApplicationInfo().uid;
    }

    public static synchronized void initSpeedMeter(Context context) {
        if (instance == null && context != null) {
            instance = new NetworkSpeedMeter(context);
        }
    }

    public static synchronized NetworkSpeedMeter getInstance() {
        return instance;
    }

    public synchronized void startNetworkMeter() {
        if (task != null && !task.isCancel) {
            return;
        }
        lastBytes = -1;
        task = new ScheduledTask(new Runnable() {
            @Override
            public void run() {
                measure();
            }
        }, true, intervalMs);
        TaskScheduler.sendTask(task);
    }

    public synchronized void stopNetworkMeter() {
        if (task != null) {
            task.cancel();
        }
    }

    public NetworkSpeed getNetworkSpeed() {
        return speed;
    }

    /**
     * Keys: "speedInterval" (ms between readings) and "slowThreshold" (bytes per second).
     */
    public synchronized void applyParameterFromConfig(Map<String, String> config) {
        if (config == null) {
            return;
        }
        try {
            if (config.get("speedInterval") != null) {
                intervalMs = Integer.parseInt(config.get("speedInterval"));
            }
            if (config.get("slowThreshold") != null) {
                slowBytesPerSecond = Long.parseLong(config.get("slowThreshold"));
            }
        } catch (NumberFormatException e) {
            TBSdkLog.w("ANet.NetworkSpeedMeter", "bad speed config " + config, e);
        }
    }

    private synchronized void measure() {
        long bytes = TrafficStats.getUidRxBytes(uid);
        long now = System.currentTimeMillis();
        if (bytes < 0) {
            return;
        }
        // an idle interval says nothing about the speed
        if (lastBytes >= 0 && now > lastTime && bytes > lastBytes) {
            long perSecond = (bytes - lastBytes) * 1000 / (now - lastTime);
            speed = perSecond < slowBytesPerSecond ? NetworkSpeed.Slow : NetworkSpeed.Fast;
        }
        lastBytes = bytes;
        lastTime = now;
    }
}
