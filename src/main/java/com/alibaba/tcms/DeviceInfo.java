package com.alibaba.tcms;

/**
 * A registered device: its id and the key it signs in with.
 */
public class DeviceInfo {
    public String deviceId;
    public String deviceSecrityKey;
}
