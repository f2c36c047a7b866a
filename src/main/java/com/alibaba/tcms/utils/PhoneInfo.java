/*
 * Reads device facts through the system services and Build. Each telephony and Wi-Fi read catches
 * RuntimeException, such as a SecurityException when permission is missing, logs a warning and
 * returns null. The Build values are read directly.
 */
package com.alibaba.tcms.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The device facts a push device is registered and signed in with. Values the system withholds
 * (no permission, no SIM) come back null.
 */
public class PhoneInfo {
    private static final String TAG = PhoneInfo.class.getSimpleName();

    @SuppressWarnings("deprecation")
    public String getOriginalImei(Context context) {
        // A missing telephony permission surfaces here as a runtime exception, which turns into
        // null.
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (RuntimeException e) {
            PushLog.w(TAG, e);
            return null;
        }
    }

    public String getOriginalImsi(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (RuntimeException e) {
            PushLog.w(TAG, e);
            // This is also the result when no SIM is present and the system returns no subscriber
            // id.
            return null;
        }
    }

    public String getLocalMacAddress(Context context) {
        try {
            // The application context is used for the Wi-Fi service rather than the given context.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A null connection info fails with NullPointerException, which the catch turns into
            // null.
            return wifi.getConnectionInfo().getMacAddress();
        } catch (RuntimeException e) {
            PushLog.w(TAG, e);
            return null;
        }
    }

    public String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getPhoneModel() {
        return Build.MODEL;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getCPUInfo() {
        return Build.HARDWARE;
    }

    @SuppressWarnings("deprecation")
    public String getSerialNum() {
        return Build.SERIAL;
    }

    /**
     * This is the API level as an integer, for example 19, not the release name.
     */
    public int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }
}
