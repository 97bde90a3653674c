package anet.channel.entity;

/**
 * The protocol a connection speaks.
 */
public enum ConnType {
    /**
     * SPDY and HTTP both give engine type 0.
     */
    SPDY, ACCS_1RTT, ACCS_0RTT, HTTP, HTTPS;

    /** The SPDY engine's connection type: 0 plain, 1 TLS, 2 TLS with 0-RTT. */
    public int getTnetConType() {
        return this == ACCS_0RTT ? 2 : (this == ACCS_1RTT || this == HTTPS) ? 1 : 0;
    }
}
