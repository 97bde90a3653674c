/*
 * A process-wide singleton maps each URL to the StatisticData of its last request; put replaces
 * older data for the same URL and reset drops it.
 */
package anetwork.channel.stat;

import anetwork.channel.statist.StatisticData;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The statistics of the last request per URL.
 */
public class NetworkStat {
    private static final NetworkStat instance = new NetworkStat();
    private final ConcurrentHashMap<String, StatisticData> stats = new ConcurrentHashMap<String, StatisticData>();

    public static NetworkStat getNetworkStat() {
        return instance;
    }

    public void put(String url, StatisticData data) {
        // A null URL or null data is ignored, since ConcurrentHashMap accepts neither null keys
        // nor null values.
        if (url != null && data != null) {
            stats.put(url, data);
        }
    }

    public void reset(String url) {
        if (url != null) {
            stats.remove(url);
        }
    }
}
