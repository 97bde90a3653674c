package com.taobao.wireless.security.sdk;

import android.content.Context;

import com.alibaba.wireless.security.open.SecException;
import com.taobao.wireless.security.adapter.signing.RequestSigner;
import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;
import com.taobao.wireless.security.sdk.securitybody.ISecurityBodyComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry to the SecurityGuard components: request signing (RequestSigner over native command 401) and
 * the security body, which is the signature of the body data.
 */
public class SecurityGuardManager {

    private static SecurityGuardManager instance;

    private final RequestSigner signer = new RequestSigner();

    private final ISecurityBodyComponent securityBody = new SecurityBody();

    private SecurityGuardManager() {
    }

    /**
     * The context is not used. There is one manager per process, made on the first call under the
     * class lock.
     */
    public static synchronized SecurityGuardManager getInstance(Context context) {
        if (instance == null) {
            instance = new SecurityGuardManager();
        }
        return instance;
    }

    /**
     * Signing requests and the security body go through the same RequestSigner instance.
     */
    public ISecureSignatureComponent getSecureSignatureComp() {
        return signer;
    }

    public ISecurityBodyComponent getSecurityBodyComp() {
        return securityBody;
    }

    private class SecurityBody implements ISecurityBodyComponent {

        @Override
        public boolean initSecurityBody(String appKey) {
            // Only checks that the key is non-empty; nothing native is called here.
            return appKey != null && appKey.length() > 0;
        }

        /** Signs the data as a single INPUT of request type 0; there is one body format, whatever the flag. */
        @Override
        public String getSecurityBodyDataEx(String data, String appKey, int flag) {
            Map<String, String> params = new HashMap<String, String>(1);
            params.put("INPUT", data);
            SecurityGuardParamContext context = new SecurityGuardParamContext();
            context.appKey = appKey;
            context.requestType = 0;
            context.paramMap = params;
            try {
                // A SecException becomes null, so callers must read null as a failed signature.
                return signer.sign(context, null, false);
            } catch (SecException e) {
                return null;
            }
        }
    }
}
