/*
 * Two speed classes, each carrying an int code: Slow is 1 and Fast is 5.
 */
package anetwork.channel.monitor.speed;

public enum NetworkSpeed {
    Slow(1), Fast(5);

    private final int code;

    NetworkSpeed(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** An unknown code gives Fast. */
    public static NetworkSpeed valueOfCode(int code) {
        // Only 1 maps to Slow, so valueOfCode(0) or valueOfCode(3) gives Fast.
        return code == Slow.code ? Slow : Fast;
    }
}
