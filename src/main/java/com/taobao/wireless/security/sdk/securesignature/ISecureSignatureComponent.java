/*
 * Signing contract: signRequest takes a parameter context, returns the signature string and may
 * throw SecException.
 */
package com.taobao.wireless.security.sdk.securesignature;

import com.alibaba.wireless.security.open.SecException;
import com.taobao.wireless.security.sdk.SecurityGuardParamContext;

public interface ISecureSignatureComponent {

    String signRequest(SecurityGuardParamContext context) throws SecException;
}
