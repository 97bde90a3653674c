/*
 * Classifies an Android telephony network subtype into a NetworkClassEnum generation with a single
 * switch over TelephonyManager constants.
 */
package mtopsdk.xstate;

import android.telephony.TelephonyManager;

public class NetworkStatus {

    /**
     * Maps a TelephonyManager network subtype to its generation; an unknown subtype is NET_NO.
     */
    public static NetworkClassEnum getNetworkClass(int subType) {
        // Only the listed subtypes map to a generation. Anything else, such as
        // NETWORK_TYPE_UNKNOWN or NETWORK_TYPE_NR, falls to NET_NO, so a 5G subtype is reported as
        // NET_NO here.
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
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
                return NetworkClassEnum.NET_3G;
            // LTE is the sole subtype mapped to NET_4G.
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkClassEnum.NET_4G;
            default:
                return NetworkClassEnum.NET_NO;
        }
    }
}
