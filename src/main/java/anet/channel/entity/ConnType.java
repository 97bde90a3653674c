package anet.channel.entity;

/**
 * The protocol a connection speaks.
 */
public enum ConnType {
    SPDY, ACCS_1RTT, ACCS_0RTT, HTTP, HTTPS
}
