/*
 * Holds the process-wide set of ACCS hosts and the ACCS center host in static fields, with helpers
 * for session keys and protocol names. buildSecKey appends the app key after '|', and hostOfSecKey
 * cuts it back off. connTypeOf turns dispatch protocol names into a ConnType for
 * IPConnStrategy.Factory.
 */
package anet.channel.strategy;

import android.text.TextUtils;

import anet.channel.GlobalAppRuntimeInfo;
import anet.channel.entity.ConnType;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Which hosts are ACCS hosts, and the keys sessions are filed under.
 */
public class StrategyUtils {
    /**
     * Lookups need no lock, and adding a host twice leaves a single entry.
     */
    private static final Set<String> accsHosts = new CopyOnWriteArraySet<String>();
    private static volatile String accsCenterHost;

    /**
     * The ACCS center host is an ACCS host too; a strategy refresh after repeated failures asks
     * for it.
     */
    public static void setACCSCenterHost(String host) {
        accsCenterHost = host;
        // An empty host is stored as the center host but is not added to the set.
        addACCSHost(host);
    }

    public static String getACCSCenterHost() {
        return accsCenterHost;
    }

    public static void addACCSHost(String host) {
        if (!TextUtils.isEmpty(host)) {
            accsHosts.add(host);
        }
    }

    public static boolean isACCSHost(String host) {
        return host != null && accsHosts.contains(host);
    }

    /**
     * "host" or "host|appKey".
     */
    public static String buildSecKey(String host) {
        String appKey = GlobalAppRuntimeInfo.getAppKey();
        // For example, host "h" with app key "k" gives "h|k"; with no app key it gives "h".
        return TextUtils.isEmpty(appKey) ? host : host + "|" + appKey;
    }

    public static String hostOfSecKey(String secKey) {
        if (secKey == null) {
            return null;
        }
        int i = secKey.indexOf('|');
        // Cuts at the first '|', so "h|k" gives "h"; a key without '|' comes back whole.
        return i < 0 ? secKey : secKey.substring(0, i);
    }

    static ConnType connTypeOf(String protocol) {
        if (protocol == null) {
            return null;
        }
        // Matching ignores case, so "HTTPS" maps to HTTPS.
        String p = protocol.toLowerCase();
        if ("http".equals(p)) return ConnType.HTTP;
        if ("https".equals(p)) return ConnType.HTTPS;
        if ("spdy".equals(p)) return ConnType.SPDY;
        if ("accs_0rtt".equals(p) || "0rtt".equals(p)) return ConnType.ACCS_0RTT;
        if ("accs_1rtt".equals(p) || "1rtt".equals(p)) return ConnType.ACCS_1RTT;
        // An unknown protocol yields null, which makes createIpStrategy drop that aisle.
        return null;
    }
}
