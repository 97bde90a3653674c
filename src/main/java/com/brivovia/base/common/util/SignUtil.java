/*
 * Builds one string from the caller, the sorted data pairs and the sign key, hashes its UTF-8
 * bytes with MD5 and returns the 16-byte digest as 32 hex characters.
 */
package com.brivovia.base.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Request signature: lower-case hex MD5 of caller + the data's "key=value" pairs sorted by key and joined
 * with '&' + the caller's sign key.
 */
public class SignUtil {

    public static String computeSign(String caller, String signKey, Map<String, String> data) {
        StringBuilder sb = new StringBuilder(caller == null ? "" : caller);
        boolean first = true;
        // TreeMap sorts keys in natural String order. For example, caller "c", data {b=2, a=1} and
        // key "k" give "ca=1&b=2k", and empty data gives just "ck".
        for (Map.Entry<String, String> e : new TreeMap<String, String>(data).entrySet()) {
            if (!first) {
                sb.append('&');
            }
            first = false;
            sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        sb.append(signKey == null ? "" : signKey);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes positive, so -1 prints as "ff", and %02x
                // pads 10 to "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
