/*
 * Holds the device id and network that every tracked event is stamped with. Values are set from
 * outside the package, while only the track package reads them. Both stay null until set, and
 * EventTrack then leaves them out.
 */
package com.alibaba.tcms.track;

import com.alibaba.tcms.network.CommuType;

/**
 * The device id and network that every tracked event carries.
 */
public class SdkBaseInfoHelper {
    private static final SdkBaseInfoHelper instance = new SdkBaseInfoHelper();

    /**
     * volatile, because these are set on one thread and read by commits on others.
     */
    private volatile String deviceId;
    private volatile CommuType network;

    private SdkBaseInfoHelper() {
    }

    public static SdkBaseInfoHelper getInstance() {
        return instance;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setNetwork(CommuType network) {
        this.network = network;
    }

    String getDeviceId() {
        return deviceId;
    }

    CommuType getNetwork() {
        return network;
    }
}
