/*
 * Two answers to a pushed certificate; intValue gives 0 for USEABLE and -1 for NOT_USEABLE.
 */
package anetwork.channel.ssl.constant;

/**
 * Answer to a pushed certificate.
 */
public enum CheckCert {
    USEABLE(0), NOT_USEABLE(-1);

    private final int value;

    CheckCert(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
