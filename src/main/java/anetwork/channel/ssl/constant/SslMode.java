/*
 * A single mode, 0-RTT, whose intValue is 1.
 */
package anetwork.channel.ssl.constant;

public enum SslMode {
    SSL_0_RTT(1);

    private final int value;

    SslMode(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
