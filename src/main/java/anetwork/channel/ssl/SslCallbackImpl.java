/*
 * Accepts certificate chains passed in by the ssl layer and gives it back a modulus/exponent
 * public key. putCertificate validates a chain through CertificationValiditor, stores it, and
 * saves its seqnum in shared preferences. getPublicKey later reads the stored certificate and
 * parses the modulus and exponent out of the key's string form, adding that seqnum. It falls back
 * to DefaultPublicKey when nothing usable comes out. The reported ssl mode is the initial 0-RTT
 * value.
 */
package anetwork.channel.ssl;

import android.content.Context;
import android.text.TextUtils;

import anetwork.channel.http.NetworkSdkSetting;
import anetwork.channel.ssl.constant.CheckCert;
import anetwork.channel.ssl.constant.SslMode;
import anetwork.channel.util.HexUtil;
import anetwork.channel.util.NetworkSharePerferenceMgr;

import java.security.cert.X509Certificate;
import java.util.HashMap;

import mtopsdk.common.util.TBSdkLog;

/**
 *
 * Provides the certificates and public key used by the ssl layer
 *
 */
public class SslCallbackImpl implements ISslCallback {
    private static final String TAG = "ANet.SslCallbackImpl";

    /**
     * Starts at SSL_0_RTT and nothing in this class changes it, so sslMode() always reports that
     * value.
     */
    private int sslMode = SslMode.SSL_0_RTT.intValue();
    /**
     * Shared-preference key for the seqnum of the last stored certificate chain; certToPublicKey
     * reads it back.
     */
    private final static String SEQNUM = "seqnum";

    /**
     * Initialises the network SDK settings with the context before the callback is handed out.
     */
    public SslCallbackImpl(Context context){
        NetworkSdkSetting.init(context);
    }

    @Override
    public int sslMode(){
        return this.sslMode;
    }

    /**
     * 校验证书链，校验成功后写入certifications & seqnum
     * @return
     * CheckCert.NOT_USEABLE.intValue()  证书验证失败
     * CheckCert.USEABLE.intValue() 证书验证成功
     */
    @Override
    public int putCertificate(byte[] cert,int seqnum) {
        TBSdkLog.i(TAG,"[putCertificate]证书下发 seqnum:"+seqnum+" cert:"+(cert==null?"":new String(cert)));

        // A null or empty chain is rejected before any validation is attempted.
        if ((cert == null) || (cert.length == 0)) {
            return CheckCert.NOT_USEABLE.intValue();
        }

        if(CertificationValiditor.validate(cert)){
            TBSdkLog.i(TAG, "证书链检验成功，写入seqnum,cert");
            // The seqnum is saved only when the chain was stored. A valid chain that fails to
            // store still returns USEABLE, and the earlier seqnum stays in preferences.
            if(CertificationValiditor.putCertificateions(cert,seqnum)){
                NetworkSharePerferenceMgr.put(SEQNUM, seqnum);
            }
            return CheckCert.USEABLE.intValue();
        }
        TBSdkLog.i(TAG, "证书链检验失败");
        return CheckCert.NOT_USEABLE.intValue();

    }

    @Override
    public SSLPublickey getPublicKey()  {
        // Uses whatever certificate CertificationValiditor currently holds. When there is none, or
        // it cannot be parsed, certToPublicKey returns null and the default key is used.
        X509Certificate certificate = CertificationValiditor.getCertification();
        SSLPublickey pubkey = certToPublicKey(certificate);
        if(pubkey == null) {
            //使用默认公钥
            TBSdkLog.i(TAG, "certToPublicKey pubkey:" + pubkey + " try to getDefault pubKey");
            pubkey = DefaultPublicKey.instance().getPubkey();
        }
        TBSdkLog.i(TAG, "[getPublicKey]证书提取 pubkey:" + pubkey);
        return pubkey;
    }

    /**
     * 从证书中提取出公钥信息
     */
    public SSLPublickey certToPublicKey(X509Certificate certificate){
        SSLPublickey  pubkey = null;
        if(certificate != null) {
            // Parsing is serialised per instance, so concurrent calls on one callback do not
            // interleave.
            synchronized (this) {
                // Works on the key's toString text. The content between the first '{' and the
                // first '}' (or the text's end when there is no '}') is read as comma-separated
                // key=value pairs.
                String pk = certificate.getPublicKey()+"";
                try  {
                    int index = pk.indexOf("{");
                    int lastIndex = pk.indexOf("}");
                    lastIndex = lastIndex == -1 ? pk.length() : lastIndex;
                    if (index != -1) {
                        String content = pk.substring(index + 1, lastIndex);
                        //modulus=b7bdbed1659eecd5de3dce55f7121198ce864948e624945749563d089ca2d87dbbb440aa6bc8a6dba6388a9e0629f1334965d155f789ed1872827ec51b23033235679b9d76d59136df5bd6d0d9045835cea0c8debc6208fc9ab097bba31f613cdd42484383c0d4dd85020042c6f15f2a169338ef56e6977f13b4e2d97034f27, publicExponent=010001

                        String[] keyValuePairs = content.split(",");
                        HashMap<String, String> map = new HashMap<String, String>();
                        if (keyValuePairs != null) {
                            for (int i = 0; i < keyValuePairs.length; i++) {
                                String[] kv = keyValuePairs[i].split("=");
                                // Pairs that do not split into exactly two parts on '=' are logged
                                // and skipped; a repeated key keeps its last value.
                                if (kv != null && kv.length == 2) {
                                    map.put(kv[0], kv[1]);
                                } else {
                                    TBSdkLog.i(TAG, "kv:" + kv);
                                }
                            }
                        }
                        String modulus = map.get("modulus");
                        String publicExponent = map.get("publicExponent");
                        // Stays 1 when the stored value cannot be cast to int, and a stored -1
                        // also becomes 1.
                        int seqnum = 1;
                        try {
                            seqnum = (int) NetworkSharePerferenceMgr.get(SEQNUM);
                        } catch (Throwable t) {
                            TBSdkLog.w(TAG, "seqnum:" + NetworkSharePerferenceMgr.get(SEQNUM));
                        }
                        seqnum = seqnum == -1 ? 1 : seqnum;
                        TBSdkLog.i(TAG, "modulus:" + modulus + " publicExponet:" + publicExponent+" seqnum"+seqnum);
                        // A key is built only when both the modulus and the exponent were found;
                        // otherwise pubkey stays null.
                        if (!TextUtils.isEmpty(modulus) && !TextUtils.isEmpty(publicExponent)) {
                            // An odd-length hex exponent gets a leading zero so it converts into
                            // whole bytes, e.g. "abc" (3 digits) becomes "0abc" (2 bytes).
                            if(publicExponent.length() >= 0 &&
                                    publicExponent.length()%2 == 1){
                                publicExponent = "0"+publicExponent;
                            }
                            pubkey = new SSLPublickey(HexUtil.hexStringToBytes(modulus),
                                    HexUtil.hexStringToBytes(publicExponent), seqnum, 0);
                        }

                    } else {
                        TBSdkLog.i(TAG, "pk content error:" + pk);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }else{
            TBSdkLog.i(TAG,"certificate="+certificate);
        }
        return pubkey;
    }

}
