/*
 * Thin queries over the system connectivity and Wi-Fi services; each reads the active network at
 * the moment of the call and yields false or null when there is none.
 */
package com.alibaba.tcms.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Counts a network that is still connecting as available, unlike isWifi, which needs the
        // CONNECTED state.
        return info == null ? false : info.isConnectedOrConnecting();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Type 1 is ConnectivityManager.TYPE_WIFI.
        return info != null && info.isAvailable() && info.getType() == 1
                && info.getState() == NetworkInfo.State.CONNECTED;
    }

    public static String getNetworkType(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Yields the type name, such as WIFI or MOBILE, rather than a numeric type.
        return info == null ? null : info.getTypeName();
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        return ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
    }

    public static WifiInfo getWifiInfo(Context context) {
        return ((WifiManager) context.getSystemService("wifi")).getConnectionInfo();
    }

}
