package anet.channel.entity;

/**
 * What a session event carries: an error code and its detail when it reports a failure.
 */
public class Event {
    public int errorCode;
    public String errorDetail;

    /**
     * Leaves errorCode 0 and errorDetail null.
     */
    public Event() {
    }

    public Event(int errorCode, String errorDetail) {
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
    }

    @Override
    public String toString() {
        return "Event{errorCode=" + errorCode + ",errorDetail=" + errorDetail + "}";
    }
}
