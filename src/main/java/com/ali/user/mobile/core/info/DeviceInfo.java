/*
 * Reads the phone's IMEI and IMSI through the system TelephonyManager. Each getter turns a null
 * answer or a refused permission (SecurityException) into an empty string, so callers such as
 * RDSWraper can put the value straight into JSON.
 */
package com.ali.user.mobile.core.info;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ali.user.mobile.core.dataprovider.DataProviderFactory;

/** The phone's ids; "" where the system gives none (no SIM, or not allowed). */
public class DeviceInfo {

    public static String getImei() {
        try {
            String imei = telephony().getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getImsi() {
        try {
            String imsi = telephony().getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * The TelephonyManager is looked up on every call from the application context that
     * DataProviderFactory holds, so the data provider must be set first.
     */
    private static TelephonyManager telephony() {
        return (TelephonyManager) DataProviderFactory.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
    }
}
