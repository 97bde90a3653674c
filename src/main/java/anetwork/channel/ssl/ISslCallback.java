package anetwork.channel.ssl;

/**
 * The app's side of SSL 0-RTT: stores the certificate the server pushes and gives the public key
 * to use.
 */
public interface ISslCallback {
    /**
     * Returns an SslMode value, e.g. 1 for SSL_0_RTT.
     */
    int sslMode();

    /**
     * Answers with a CheckCert value: 0 for usable, -1 for not usable.
     */
    int putCertificate(byte[] cert, int seqnum);

    SSLPublickey getPublicKey();
}
