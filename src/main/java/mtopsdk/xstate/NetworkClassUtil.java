/*
 * Sorts an Android mobile subtype into 2G, 3G or 4G with a single stateless switch, falling back
 * to NET_NO.
 */
package mtopsdk.xstate;

import android.telephony.TelephonyManager;

/**
 * Maps a mobile network subtype (TelephonyManager.NETWORK_TYPE_*) to its generation.
 */
public class NetworkClassUtil {

    /**
     * Unknown subtypes give NET_NO; LTE and newer give NET_4G.
     */
    public static NetworkClassEnum getNetworkClass(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                // These older subtypes, e.g. GPRS, EDGE or 1xRTT, count as 2G.
                return NetworkClassEnum.NET_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                // UMTS, EVDO, HSPA-family, eHRPD and TD-SCDMA count as 3G.
                return NetworkClassEnum.NET_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            // NR is folded into NET_4G, since the enum has no later generation.
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkClassEnum.NET_4G;
            default:
                // Also covers NETWORK_TYPE_UNKNOWN (0) and any subtype value not listed, so a
                // caller gets NET_NO rather than a guessed generation.
                return NetworkClassEnum.NET_NO;
        }
    }
}
