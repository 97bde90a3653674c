package com.taobao.wireless.security.sdk;

/**
 * The SDK-facing name of the signing context; it is the open API's context, so the signature
 * component signs it as it is.
 */
public class SecurityGuardParamContext extends com.alibaba.wireless.security.open.SecurityGuardParamContext {
}
