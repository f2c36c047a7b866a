/*
 * Singleton that owns the monitor's listener list and shares the per-protocol NetworkQuality
 * records. Speed work is delegated to the NetworkSpeedMeter singleton: init hands it the context,
 * and start, stop, config and speed queries pass straight through. Status and quality
 * notifications run every listener on the caller's thread while holding the listener-list lock.
 * report files each StatisticData into the quality record for its connection type.
 */
package anetwork.channel.monitor;

import android.content.Context;

import anetwork.channel.entity.ConnTypeEnum;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.monitor.speed.NetworkSpeedMeter;
import anetwork.channel.statist.StatisticData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMonitorImpl {
    private static NetworkMonitorImpl instance = null;
    /**
     * Static, so the HTTP and SPDY statistics are shared by the whole process, not by one
     * instance, and getNetworkQuality can serve them without an instance.
     */
    private static NetworkQuality httpQuality = new NetworkQuality(ConnTypeEnum.HTTP);
    private static NetworkQuality spdyQuality = new NetworkQuality(ConnTypeEnum.SPDY);
    private List<INetworkStatusListener> listeners = new CopyOnWriteArrayList<>();
    private Context context;

    public void init(Context context) {
        this.context = context;
        NetworkSpeedMeter.initSpeedMeter(this.context);
    }

    private NetworkMonitorImpl() {

    }

    /**
     * Lazily creates the single instance under the class lock. The private constructor stops other
     * code from making a second one.
     */
    public static synchronized NetworkMonitorImpl getInstance() {
        if (instance == null) {
            instance = new NetworkMonitorImpl();
        }
        return instance;
    }

    public void start() {
        NetworkSpeedMeter.getInstance().startNetworkMeter();
    }

    public void stop() {
        NetworkSpeedMeter.getInstance().stopNetworkMeter();
    }

    public int getNetworkSpeed() {
        // Converts the meter's enum to its int code, which NetworkMonitor turns back into a
        // NetworkSpeed.
        return NetworkSpeedMeter.getInstance().getNetworkSpeed().getCode();
    }

    public void setMonitorConfig(Map<String, String> map) {
        NetworkSpeedMeter.getInstance().applyParameterFromConfig(map);
    }

    public void setCheckInterval(int interval) {

    }

    /**
     * Null listeners are ignored. Duplicates are not checked, so adding the same listener twice
     * makes it receive each notification twice.
     */
    public void addListener(INetworkStatusListener mNetworkStatusListener) {
        if (mNetworkStatusListener != null) {
            synchronized (listeners) {
                listeners.add(mNetworkStatusListener);
            }
        }
    }

    public void removeListener(INetworkStatusListener mNetworkStatusListener) {
        if (mNetworkStatusListener != null) {
            synchronized (listeners) {
                listeners.remove(mNetworkStatusListener);
            }
        }
    }

    /**
     * Listeners run while the list lock is held, so another thread that adds or removes a listener
     * waits until every callback returns. An exception from one listener stops the loop and skips
     * the rest.
     */
    public void notifyNetworkStatusChanged(NetworkStatusHelper.NetworkStatus status) {
        synchronized (listeners) {
            for (INetworkStatusListener listener : listeners) {
                listener.onNetworkStatusChanged(status);
            }
        }
    }

    public void notifyNetworkQualityChanged() {
        synchronized (listeners) {
            for (INetworkStatusListener listener : listeners) {
                listener.onNetworkQualityChanged();
            }
        }

    }

    /**
     * Only HTTP selects the HTTP record. Any other type, including null, falls into the SPDY
     * record.
     */
    public static NetworkQuality getNetworkQuality(ConnTypeEnum protocoltype) {
        NetworkQuality quality;
        if (ConnTypeEnum.HTTP == protocoltype) {
            quality = httpQuality;
        } else {
            quality = spdyQuality;
        }
        return quality;
    }

    /**
     * Null reports are ignored. Otherwise the statistic updates the shared record for its
     * connType.
     */
    public void report(StatisticData statisticData) {
        if (statisticData != null) {
            getNetworkQuality(statisticData.connType).update(statisticData);
        }

    }

}
