/*
 * Plain holder for a public key's two byte arrays, a version sequence number and an error code,
 * with a text form for logs.
 */
package anetwork.channel.ssl;

import java.util.Arrays;

public class SSLPublickey {
    private static final String TAG = "ANet.SSL-ParcelablePublickey";
    
    public byte[] module;
    public byte[] exponent;
    /**
     * The no-argument constructor leaves the sequence number at 1 and the error code at -1.
     */
    public int versionSeqNum = 1;
    public int errorCode = -1;
    private int dataSize;

    public SSLPublickey() {}

    public SSLPublickey(byte[] module, byte[] exponent, int seqnum, int errorCode) {
        this.module = module;
        this.exponent = exponent;
        this.versionSeqNum = seqnum;
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // The module is printed as text using the default charset, with null shown as empty. The
        // exponent is printed as a list of numbers.
        return "ParcelableSslPublickey [module=" + (module == null ? "" : new String(module)) + ", exponent="
                + Arrays.toString(exponent) + ", seqnum=" + versionSeqNum + ", error=" + errorCode + ", dataSize="
                + dataSize + "]";
    }

}
