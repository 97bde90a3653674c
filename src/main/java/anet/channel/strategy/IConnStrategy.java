package anet.channel.strategy;

import anet.channel.entity.ConnType;

/**
 * One way to reach a host: an address, a port and a protocol.
 */
public interface IConnStrategy {
    String getIp();

    /**
     * IPConnStrategy.Factory never builds one with port zero or below.
     */
    int getPort();

    ConnType getConnType();
}
