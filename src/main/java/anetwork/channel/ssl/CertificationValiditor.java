/*
 * Checks a certificate bundle for one fixed domain. The bytes are parsed into an X.509 list, the
 * certificate whose CN matches the domain is found, its dates are checked against the device
 * clock, and the whole list is then PKIX-validated against the platform's trusted issuers. Each
 * step's outcome is logged and committed as a network statistic. The raw bytes can also be stored
 * in, and reloaded from, CA.cert in the app files directory.
 */
package anetwork.channel.ssl;

import android.content.Context;

import anetwork.channel.http.NetworkSdkSetting;
import anetwork.channel.statist.Statistics;
import anetwork.channel.statist.StatisticsUtil;
import anetwork.channel.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import mtopsdk.common.util.TBSdkLog;

public class CertificationValiditor {

    private static final String TAG = "ANet.CertificationValiditor";

    private static String DOMAIN = "m.shop.example";

    /**
     * Returns false at the first failing step and reports which step failed. Only a certificate
     * list that passes all four steps gives true.
     */
    public static Boolean validate(byte[] aCerts) {
        Boolean l_passValidate = false;
        List<X509Certificate> l_certificates = getCertifications(aCerts);
        if (l_certificates == null) {
            reportErrorMsg("Certificate failed:byteToCert Failed");
            return false;
        }

        X509Certificate l_certificate = getCertificationByDomain(l_certificates, DOMAIN);
        if (l_certificate == null) {
            reportErrorMsg("Certificate failed:Domain Failed");
            return false;
        } else {
            // Passing steps also go through reportErrorMsg, so they are logged at error level and
            // committed with code -261 as well.
            reportErrorMsg("Certificate :Domain passed");
        }
        boolean l_dateValidate = validateCertificateDate(l_certificate);
        if (!l_dateValidate) {
            reportErrorMsg("Certificate failed:Date Failed");
            return false;
        } else {
            reportErrorMsg("Certificate :Date passed");
        }
        boolean l_certPath = validateChain(l_certificates);
        if (!l_certPath) {
            reportErrorMsg("Certificate failed:Cert Path Failed");
            l_passValidate = false;
        } else {
            l_passValidate = true;
        }
        return l_passValidate;
    }

    private static void reportErrorMsg(String error) {
        // Any Throwable from logging or statistics is swallowed, so reporting never changes a
        // validation result.
        try {
            TBSdkLog.e(TAG, error);
            Map<String, String> statisticData = StatisticsUtil.getArgsMap(error, null);
            if (statisticData != null) {
                statisticData.put("resultCode", String.valueOf(-261));
                statisticData.put("exceptionType", "rt");
                Statistics.commitNetworkException(statisticData);
            }
        } catch (Throwable e) {
        }
    }

    public synchronized static boolean putCertificateions(byte[] abyCerts, int secquece) {
        // Overwrites the file with the given bytes. The return value is whatever
        // FileUtil.byteToFile reports.
        File CertsFile = getCertsFile();
        boolean ret = FileUtil.byteToFile(abyCerts, CertsFile);
        TBSdkLog.i(TAG, "写入证书:" + ret);
        return ret;
    }

    /**
     * Returns null if the file cannot be read or no certificate's subject CN is DOMAIN or one of
     * its subdomains. No dates or chain are checked here.
     */
    public synchronized static X509Certificate getCertification() {
        X509Certificate l_result = null;
        TBSdkLog.i(TAG, "[getCertifications]");
        File CertsFile = getCertsFile();
        // Only name matching is done on the reloaded bytes.
        byte[] l_certs = FileUtil.filetoByte(CertsFile);
        if (l_certs != null) {
            List<X509Certificate> l_certificates = getCertifications(l_certs);
            l_result = getCertificationByDomain(l_certificates, DOMAIN);
        } else {
            TBSdkLog.w(TAG, "getCertification error certs:" + l_certs);
        }
        return l_result;
    }

    private static File getCertsFile() {
        // The path is the app files directory plus /CA.cert. The result is null while
        // NetworkSdkSetting.context is unset.
        Context context = NetworkSdkSetting.context;
        File CertsFile = null;
        if (context != null) {
            String FilesDir = context.getFilesDir().getAbsolutePath();
            String certFilePath = FilesDir + "/CA.cert";
            CertsFile = new File(certFilePath);
        } else {
            TBSdkLog.i(TAG, "context :" + context);
        }
        return CertsFile;
    }

    /**
     * Matches the subject's common name (CN) against DOMAIN and returns the first match: DOMAIN
     * itself or one of its subdomains counts; other subject text does not.
     */
    private static X509Certificate getCertificationByDomain(List<X509Certificate> aCertifications, String aDomain) {
        X509Certificate x509Certificate = null;
        if (aCertifications != null) {
            for (int i = 0; i < aCertifications.size(); i++) {
                X509Certificate l_single_cert = aCertifications.get(i);
                if (l_single_cert != null && l_single_cert.getSubjectDN() != null) {
                    // getName gives the RFC 2253 form. The split is on a comma or plus not
                    // preceded by a backslash, so escaped separators stay inside one RDN. For
                    // example, CN=api.m.shop.example matches through the "." suffix, while
                    // CN=xm.shop.example does not.
                    for (String l_rdn : l_single_cert.getSubjectX500Principal().getName().split("(?<!\\\\)[,+]")) {
                        if (l_rdn.equals("CN=" + aDomain) || (l_rdn.startsWith("CN=") && l_rdn.endsWith("." + aDomain))) {
                            x509Certificate = l_single_cert;
                        }
                    }
                    // The first certificate with a matching RDN wins, and later certificates are
                    // not examined.
                    if (x509Certificate != null) {
                        break;
                    }
                }
            }
        }
        return x509Certificate;
    }

    /**
     * Checks against the device clock with no offset. A null certificate, or one outside its
     * dates, gives false.
     */
    private static boolean validateCertificateDate(X509Certificate certificates) {
        boolean l_result = false;
        if (certificates != null) {
            try {
                certificates.checkValidity(new Date());
                l_result = true;
            } catch (CertificateExpiredException e) {
                l_result = false;
                TBSdkLog.w(TAG, "CertificateExpiredException", e);
            } catch (CertificateNotYetValidException e) {
                l_result = false;
                TBSdkLog.w(TAG, "CertificateNotYetValidException", e);
            }
        }
        return l_result;
    }

    private static List<X509Certificate> getCertifications(byte[] certs) {
        List l_result = null;
        ByteArrayInputStream inStream = null;
        try {

            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            inStream = new ByteArrayInputStream(certs);
            // Reads every certificate in the stream. A result that is not a List leaves null,
            // which validate reports as a parse failure, as it does a CertificateException.
            Collection as = certFactory.generateCertificates(inStream);
            if (as != null) {
                if (as instanceof List) {
                    l_result = (List) as;
                }
            } else {
                return null;
            }
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }
        }
        return l_result;
    }

    @SuppressWarnings("unused")
    private static boolean isSelfSigned(X509Certificate cert) throws CertificateException,
            NoSuchAlgorithmException, NoSuchProviderException {
        // A certificate counts as self-signed when its own public key verifies its signature.
        return isSignedByCertification(cert, cert);
    }

    private static boolean isSignedByCertification(X509Certificate cert, X509Certificate caCert) throws CertificateException,
            NoSuchAlgorithmException, NoSuchProviderException {
        boolean isValid = false;
        try {
            PublicKey key = caCert.getPublicKey();
            // A bad signature or an unusable key gives false. The other declared exceptions
            // propagate to the caller.
            cert.verify(key);
            isValid = true;
        } catch (SignatureException|InvalidKeyException e) {
            isValid = false;
        }
        return isValid;
    }


    /**
     * Builds a default trust manager on each call. Returns null when no X509TrustManager exists or
     * when any exception occurs.
     */
    private static X509Certificate[] getAcceptedIssuersCerts() {
        X509Certificate[] issuer = null;
        try {
            X509TrustManager m_defaultMgr = null;
            if (m_defaultMgr == null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                TrustManager tms[] = tmf.getTrustManagers();
                for (int i = 0; i < tms.length; i++) {
                    if (tms[i] instanceof X509TrustManager) {
                        m_defaultMgr = (X509TrustManager) tms[i];
                        break;
                    }
                }
            }
            if (m_defaultMgr != null) {
                issuer = m_defaultMgr.getAcceptedIssuers();
            }
        } catch (Exception e) {
            TBSdkLog.w(TAG, "", e);
        }
        return issuer;
    }

    private static Boolean validateChain(CertPath aCertPath) {
        Boolean l_result = false;
        try {
            //默认信任锚
            X509Certificate[] trustedCerts = getAcceptedIssuersCerts();
            ArrayList<TrustAnchor> turAnchors = new ArrayList<TrustAnchor>();
            if (trustedCerts != null) {
                for (int i = 0; i < trustedCerts.length; i++) {
                    turAnchors.add(new TrustAnchor(trustedCerts[i], null));
                }
            }
            // With no trusted issuers the anchor set is empty, and PKIXParameters rejects an empty
            // set. The exception is caught below and gives false.
            PKIXParameters params = new PKIXParameters(new HashSet<TrustAnchor>(turAnchors));
            params.setRevocationEnabled(false);
            Security.setProperty("ocsp.enable", "true");
            // No date is set, so validation happens at the current device time with revocation
            // checking off. Success is any non-null result.
            CertPathValidator certPathValidator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
            PKIXCertPathValidatorResult cpv_result = (PKIXCertPathValidatorResult) certPathValidator.validate(aCertPath, params);
            if (cpv_result != null) {
                l_result = true;
            }
        } catch (Exception e) {
            l_result = false;
            TBSdkLog.w(TAG, "validateChain exception", e);
        }
        return l_result;
    }

    public static Boolean validateChain(List<X509Certificate> aCerts) {
        Boolean l_result = false;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The path follows the list order. Any error in building or validating it gives false.
            CertPath certPath = cf.generateCertPath(aCerts);
            l_result = validateChain(certPath);
        } catch (Exception e) {
            TBSdkLog.w(TAG, "Certificateion Validator error", e);
            l_result = false;
        }
        return l_result;
    }
}
