package anet.channel.entity;

/**
 * Session events; each has one bit so that callbacks can be registered for a set of them.
 */
public enum EventType {
    /**
     * Values must stay distinct single bits, because masks are ORed together and tested with AND.
     */
    CONNECTED(1),
    CONNECT_FAIL(2),
    AUTH_SUCC(4),
    AUTH_FAIL(8),
    DISCONNECTED(16),
    PING_SEND(32),
    PIND_RECEIVE(64),
    DATA_SEND(128),
    DATA_RECEIVE(256),
    DATA_TIMEOUT(512),
    HORSE_RIDE(1024);

    private final int type;

    EventType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
