/*
 * Checks server certificate chains against the platform's default trust store while allowing for a
 * wrong device clock, using a seconds offset from XState. Each certificate's dates are checked at
 * the corrected time first, then the default trust manager checks the chain. If that check fails
 * and a cause in its exception chain is an expiry or not-yet-valid error, the whole chain is
 * checked again with PKIX at the corrected date. Otherwise the original exception is rethrown.
 */
package anetwork.channel.ssl;

import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.xstate.XState;

/**
 * 按时间偏移校时的x509 链式证书校验
 *
 */
public class ANetX509TrustManager implements X509TrustManager {
    private static final String TAG = "ANetX509TrustManager";

    X509TrustManager myX509TrustManager;

    /**
     * Initialising with a null KeyStore selects the platform default trust store. The first
     * X509TrustManager found is kept, and the field stays null if there is none.
     */
    public ANetX509TrustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        TrustManager tms[] = tmf.getTrustManagers();
        for (int i = 0; i < tms.length; i++) {
            if (tms[i] instanceof X509TrustManager) {
                myX509TrustManager = (X509TrustManager) tms[i];
                break;
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        Calendar cal = Calendar.getInstance();
        // The offset is read as seconds. A blank or unparseable value leaves 0, which means device
        // time. For example, "120" checks at now plus 120 seconds.
        String t_offset = XState.getTimeOffset();
        long time_offset = 0;
        if (StringUtils.isNotBlank(t_offset)) {
            try {
                time_offset = Long.parseLong(t_offset);
            } catch (NumberFormatException e) {
                TBSdkLog.e(TAG, "[getTimeOffset] parse t_offset failed");
            }
        }
        cal.add(Calendar.SECOND, (int) time_offset);
        Date ntpDate = cal.getTime();
        // Any certificate outside its validity at the corrected time throws here, before the
        // default check runs.
        for (int i = 0; i < chain.length; i++) {
            chain[i].checkValidity(ntpDate);
        }
        try {
            myX509TrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            TBSdkLog.w(TAG, "CertificateException", e);
            // 默认校验因有效期失败时，按校正后的时间重新校验整条证书链
            for (Throwable t = e; ; ) {
                if (t.getCause() != null) {
                    t = t.getCause();
                    if (t instanceof CertificateExpiredException || t instanceof CertificateNotYetValidException) {
                        break;
                    }
                } else
                    throw e;
            }
            // If the check at the corrected date also fails, the original exception is thrown, not
            // the new one.
            if (!validateChainAt(chain, ntpDate)) {
                throw e;
            }
        }
    }

    /**
     * Anchors are the default manager's accepted issuers. Revocation is off and the date is fixed,
     * so only signatures, path and validity at that date are checked. Any exception gives false.
     */
    private boolean validateChainAt(X509Certificate[] chain, Date date) {
        try {
            Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
            for (X509Certificate issuer : myX509TrustManager.getAcceptedIssuers()) {
                anchors.add(new TrustAnchor(issuer, null));
            }
            PKIXParameters params = new PKIXParameters(anchors);
            params.setRevocationEnabled(false);
            params.setDate(date);
            // Builds the path in the given array order, leaf first as received.
            CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain));
            CertPathValidator.getInstance("PKIX").validate(certPath, params);
            return true;
        } catch (Exception ex) {
            TBSdkLog.w(TAG, "validateChainAt exception", ex);
            return false;
        }
    }


    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return myX509TrustManager.getAcceptedIssuers();
    }
}
