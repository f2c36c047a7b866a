package com.alibaba.tcms;

/**
 * Told when sign-in rejects the cached device (codes 201, 203, 206).
 */
public interface DeviceInvalidCallback {

    void callback(int code);
}
