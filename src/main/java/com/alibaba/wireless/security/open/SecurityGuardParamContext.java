package com.alibaba.wireless.security.open;

import java.util.Map;

/**
 * What to sign: the request type, the app key and the named parameters.
 */
public class SecurityGuardParamContext {

    public String appKey;

    public int requestType;

    /**
     * The parameters to sign, by name.
     */
    public Map<String, String> paramMap;
}
