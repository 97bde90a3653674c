package anetwork.channel.ssl;

import anetwork.channel.ssl.constant.CheckCert;

import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SpdySession;
import org.android.spdy.SslCertcb;
import org.android.spdy.SslPermData;
import org.android.spdy.SslPublickey;

/**
 * This class implements the SslCertcb interface by delegating to an ISslCallback.
 */
public class SslCertcbImpl implements SslCertcb {
    private static final String TAG = "ANet.SslCertcbImpl";

    private ISslCallback sslCallback;
    private ICertificationValidate certificationValidate;

    public SslCertcbImpl(ISslCallback sslCallback, ICertificationValidate certificationValidate) {
        this.sslCallback = sslCallback;
        this.certificationValidate = certificationValidate;
    }

    /**
     * SSL certificate delivery, verify and save the certificate chain in the local
     *
     * @param session
     * @param cert
     * @param seqnum
     */
    @Override
    public int putCertificate(SpdySession session, byte[] cert, int seqnum) {
        if (this.sslCallback == null) {
            TBSdkLog.d(TAG, "[The ParcelableSslCallback is null.]");
            return CheckCert.NOT_USEABLE.intValue();
        } else {
            return this.sslCallback.putCertificate(cert, seqnum);
        }
    }

    /**
     * Get the public key from the local callback
     *
     * @param session
     */
    @Override
    public SslPublickey getPublicKey(SpdySession session) {
        SslPublickey sslPublickey = null;
        if (this.sslCallback == null) {
            TBSdkLog.d(TAG, "[The ISslCallback is null.]");
            return sslPublickey;
        }
        SSLPublickey callbackKey = this.sslCallback.getPublicKey();
        if (callbackKey != null) {
            sslPublickey = new SslPublickey();
            sslPublickey.module = callbackKey.module;
            sslPublickey.exponent = callbackKey.exponent;
            sslPublickey.seqnum = callbackKey.versionSeqNum;
            sslPublickey.error = callbackKey.errorCode;

        } else {
            TBSdkLog.e(TAG, "[The ParcelableSslPublickey is null.]");
            sslPublickey = null;
        }

        return sslPublickey;
    }

    /**
     * Performance data is ignored
     *
     * @param session
     * @param perm
     */
    @Override
    public void getPerformance(SpdySession session, SslPermData perm) {
        //do nothing
    }

    @Override
    public String toString() {
        // This calls getPublicKey, so building the string may read the stored certificate and
        // write log lines.
        return "SslCertcbImpl [sslCallback=" + sslCallback + ", getPublicKey()=" + getPublicKey(null)
                + ", toString()=" + super.toString() + "]";
    }
}
