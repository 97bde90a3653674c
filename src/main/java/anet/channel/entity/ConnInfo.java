package anet.channel.entity;

import anet.channel.strategy.IConnStrategy;
import anet.channel.strategy.StrategyUtils;

/**
 * What a session is built from: the key of the host it serves, its sequence number and the
 * strategy (ip, port, protocol) it connects with. Without a strategy the target is taken from
 * each request's URL.
 */
public class ConnInfo {
    private final String secKey;
    private final String seq;
    private final IConnStrategy strategy;

    public ConnInfo(String secKey, String seq, IConnStrategy strategy) {
        this.secKey = secKey;
        this.seq = seq;
        this.strategy = strategy;
    }

    public String getSecKey() {
        return secKey;
    }

    /**
     * The host is derived from secKey on every call.
     */
    public String getHost() {
        return StrategyUtils.hostOfSecKey(secKey);
    }

    public String getSeq() {
        return seq;
    }

    public IConnStrategy getConnStrategy() {
        return strategy;
    }

    /**
     * Without a strategy, the ip is null and the port is 0. HttpSession then sends to the URL as
     * given.
     */
    public ConnType getConnType() {
        return strategy == null ? ConnType.HTTP : strategy.getConnType();
    }

    public String getIp() {
        return strategy == null ? null : strategy.getIp();
    }

    public int getPort() {
        return strategy == null ? 0 : strategy.getPort();
    }
}
