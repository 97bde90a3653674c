package anet.channel.strategy;

import android.text.TextUtils;

import anet.channel.entity.ConnType;

/**
 * A strategy that connects to a fixed IP address.
 */
public class IPConnStrategy implements IConnStrategy {
    /** port of an ACCS host found by local DNS */
    public static final int DEFAULT_ACCS_PORT = 443;

    final String ip;
    final int port;
    final ConnType connType;

    /**
     * Zero means available. A successful race or AUTH_SUCC resets it; a failed race, CONNECT_FAIL
     * or AUTH_FAIL raises it.
     */
    volatile int failCount;
    /**
     * rt of the last successful race.
     */
    volatile long lastRt;

    IPConnStrategy(String ip, int port, ConnType connType) {
        this.ip = ip;
        this.port = port;
        this.connType = connType;
    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public ConnType getConnType() {
        return connType;
    }

    /**
     * One failure makes it unavailable until a later success resets the count.
     */
    public boolean isAvailable() {
        return failCount == 0;
    }

    @Override
    public String toString() {
        return "{" + ip + ":" + port + " " + connType + "}";
    }

    public static class Factory {

        /**
         * Null when the ip or the aisles is missing or the aisles names an unknown protocol.
         */
        public static IPConnStrategy createIpStrategy(String ip, StrategyResultParser.Aisles aisles) {
            // A port of zero or below is refused like an empty ip.
            if (TextUtils.isEmpty(ip) || aisles == null || aisles.port <= 0) {
                return null;
            }
            ConnType type = StrategyUtils.connTypeOf(aisles.protocol);
            if (type == null) {
                return null;
            }
            return new IPConnStrategy(ip, aisles.port, type);
        }

        public static IPConnStrategy createDftAccsStrategy(String ip) {
            // Used for a host found by local DNS: ACCS_0RTT on port 443.
            return new IPConnStrategy(ip, DEFAULT_ACCS_PORT, ConnType.ACCS_0RTT);
        }
    }
}
