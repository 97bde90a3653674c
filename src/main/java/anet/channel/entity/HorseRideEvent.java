package anet.channel.entity;

/**
 * The result of racing one strategy: success and the time it took, or the error.
 */
public class HorseRideEvent extends Event {
    public final EventType eventType;
    public boolean success;
    public long rt;

    /**
     * success and rt stay false and 0 until they are set.
     */
    public HorseRideEvent(EventType eventType) {
        this.eventType = eventType;
    }

    @Override
    public String toString() {
        return "HorseRideEvent{success=" + success + ",rt=" + rt + ",errorCode=" + errorCode
                + ",errorDetail=" + errorDetail + "}";
    }
}
