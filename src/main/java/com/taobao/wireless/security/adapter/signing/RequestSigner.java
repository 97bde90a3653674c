/*
 * Signs requests through native command 401. sign maps the context's requestType to an actionType
 * through the AesType or LocalType table, depending on useAes. Each actionType then validates
 * required keys in the param map and lays their values out in a fixed-order array with a signType.
 * signParams checks that pair and calls native code with appKey, authCode and actionType minus 1.
 * Bad input raises SecException 601, or 606 when a seed key does not resolve, and signRequest
 * calls sign with no authCode and useAes false.
 */
package com.taobao.wireless.security.adapter.signing;

import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardParamContext;
import com.alibaba.wireless.security.open.statickeyencrypt.SeedKeyResolver;
import com.taobao.wireless.security.adapter.JNICLibrary;
import com.taobao.wireless.security.adapter.common.ValidationUtils;
import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public final class RequestSigner implements ISecureSignatureComponent {

    private JNICLibrary jniLibrary;

    public RequestSigner() {
        this.jniLibrary = JNICLibrary.getInstance();
    }

    /**
     * signType is sign()'s signType; actionIndex is sign()'s actionType minus 1.
     */
    private String signParams(String[] params, int signType, String appKey, int actionIndex, String authCode) throws SecException {

        // Each non-null element is replaced in place by a UTF-8 encode/decode round trip. A
        // failure to find the charset becomes 601.
        for (int i = 0; i < params.length; i++) {
            try {
                String original = params[i];
                if (original != null) {
                    byte[] bytes = original.getBytes("UTF-8");
                    params[i] = new String(bytes, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                throw new SecException("", 601);
            }
        }
        if (signType == 0)
            throw new SecException("", 601);

        // Only actionIndex 9, which is actionType 10, may have an empty appKey, and the next step
        // replaces its appKey with "" whatever was supplied.
        if ( (actionIndex != 9) && (appKey == null || appKey.length() == 0) ) {
            throw new SecException("", 601);
        }

        // 获得加密后的字符串
        String result = null;
        if (actionIndex == 9) {
            appKey = "";
        }
        // The int array carries signType and actionIndex, the string array carries appKey and
        // authCode, and the whole params array is passed as one object.
        result = (String) jniLibrary.doCommandNative(401,
                                                     new int[] { signType, actionIndex },
                                                     new String[] { appKey, authCode },
                                                     null,
                                                     new Object[] { params });
        
        // 类型2和8的结果转为大写
        if (((actionIndex == 2) || (actionIndex == 8)) && result != null) {
            // actionIndex 2 and 8 correspond to sign()'s actionType 3 and 9. A null native result
            // is returned unchanged.
            result = result.toUpperCase();
        }

        return result;
    }

    /**
     * Requires a map with exactly one entry whose key is "INPUT" and whose value is non-empty.
     * {"INPUT":"abc"} gives ["abc"], while {"INPUT":"abc","X":"1"} throws 601 on size.
     */
    private static String[] extractInput(Map<String, String> paramsMap) throws SecException {
        if (paramsMap != null && (paramsMap.size() != 1)) {
            String.format("Input map size invalid : required size is \"%d\" and actual size is \"%d\"",
                                               1, paramsMap.size());
            throw new SecException("", 601);
        }

        String Input = paramsMap.get("INPUT");

        if (Input == null || "".equals(Input)) {
            String.format("Input map value invalid : key \"%1s\" not exits or the relative value is empty", "INPUT");
            throw new SecException("", 601);
        }

        return new String[] { Input };
    }

    @Override
    public String signRequest(com.taobao.wireless.security.sdk.SecurityGuardParamContext context) throws SecException {
        return sign(context, null, false);
    }

    /**
     * requestType indexes the RequestTypeMap tables directly, so a value outside a table's range
     * fails on the array access. A null authCode is sent as "".
     */
    public final String sign(SecurityGuardParamContext context, String authCode, Boolean useAes) throws SecException {
        String[] params = null;

        int actionType = 0;
        int signType = 0;
        int requestType = context.requestType;
        String appKey = context.appKey;
        Map<String, String> paramsMap = context.paramMap;

        if(useAes) {
            // With useAes, each recognised aesType becomes an actionType; for example, 2 becomes
            // 13, which takes a single INPUT. Any other aesType leaves 20, which no case below
            // handles, so params stays null and 601 is thrown after the switch.
            int aesType = RequestTypeMap.AesType.TYPES[requestType];
            actionType = 20;
            switch (aesType) {
                case 1:
                    actionType = 3;
                    break;
                case 3:
                    actionType = 3;
                    break;
                case 2:
                    actionType = 13;
                    break;
                case 4:
                    actionType = 2;
                    break;
                case 5:
                    actionType = 1;
                    break;
                case 6:
                    actionType = 18;
                    break;
                case 7:
                    actionType = 19;
                    break;
                default:
                    break;
            }
        } else {
            // Without useAes, the LocalType table supplies the actionType directly.
            actionType = RequestTypeMap.LocalType.TYPES[requestType];
        }
        switch (actionType) {
            case 1:
            case 2:
            case 6:
            case 7:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 19:
                // All of these action types sign one INPUT value with signType 1.
                signType = 1;
                params = extractInput(paramsMap);
                break;
            case 3:
                // The two-key INPUT plus SEEDKEY form applies only when useAes is set and
                // requestType is 0. Every other actionType 3 request uses the single INPUT form.
                if(useAes && requestType == 0) {
                    signType = 2;
                    // Exactly two entries are required.
                    if (paramsMap != null && (paramsMap.size() != 2)) {
                        String.format("Input map size invalid : required size is \"%d\" and actual size is \"%d\"", 2, paramsMap.size());
                        throw new SecException("", 601);
                    }

                    String Input = paramsMap.get("INPUT");
                    String SEEDKEY = paramsMap.get("SEEDKEY");
                    // SEEDKEY is passed through SeedKeyResolver before its emptiness check, so an
                    // unresolved key fails with 606 while a missing INPUT fails with 601.
                    SEEDKEY = SeedKeyResolver.resolve(SEEDKEY);

                    if (Input == null || "".equals(Input)) {
                        String.format("Input map value invalid : key \"%1s\" not exits or the relative value is empty", "INPUT");
                        throw new SecException("", 601);
                    }

                    if(SEEDKEY == null || "".equals(SEEDKEY)) {
                        throw new SecException("", 606);
                    }

                    params = new String[]{Input, SEEDKEY};
                } else {
                    signType = 1;
                    params = extractInput(paramsMap);
                }
                break;
            case 4:
                // Needs at least four entries. API, V, IMEI, IMSI and TIME must be non-empty,
                // while DATA and ECODE default to "".
                if (paramsMap != null && paramsMap.size() < 4) {
                    String.format("Input map size invalid,required size is %d and actual size is %d", 4, paramsMap.size());
                    throw new SecException("", 601);
                }

                String api = paramsMap.get("API");
                String v = paramsMap.get("V");
                String crashIMEI = paramsMap.get("IMEI");
                String crashIMSI = paramsMap.get("IMSI");
                String crashTIME = paramsMap.get("TIME");
                String crashDATA = paramsMap.get("DATA");
                String crashECODE = paramsMap.get("ECODE");

                if (ValidationUtils.hasEmpty(api, v, crashIMEI, crashIMSI, crashTIME)) {
                    String.format("Input map value invalid : some key not exits or the relative value is empty");
                    throw new SecException("", 601);
                }

                if (crashDATA == null) {
                    crashDATA = "";
                }

                if (crashECODE == null) {
                    crashECODE = "";
                }

                signType = 7;
                // The native side reads fields by position, and TIME comes last here, after DATA
                // and ECODE.
                params = new String[] { api, v, crashIMEI, crashIMSI, crashDATA, crashECODE, crashTIME };
                break;
            case 5:
                // Needs at least four entries. DATA, TIME, API and V are required, and the six
                // other keys default to "".
                if (paramsMap != null && paramsMap.size() < 4) {
                    String.format("Input map size invalid,required size is %d and actual size is %d", 4, paramsMap.size());
                    throw new SecException("", 601);
                }

                String avmpDATA = paramsMap.get("DATA");
                String avmpTIME = paramsMap.get("TIME");
                String avmpAPI = paramsMap.get("API");
                String avmpV = paramsMap.get("V");

                String avmpECODE = paramsMap.get("ECODE");
                if (avmpECODE == null)
                    avmpECODE = "";

                String avmpSID = paramsMap.get("SID");
                if (avmpSID == null)
                    avmpSID = "";

                String avmpTTID = paramsMap.get("TTID");
                if (avmpTTID == null)
                    avmpTTID = "";

                String avmpDEVICEID = paramsMap.get("DEVICEID");
                if (avmpDEVICEID == null)
                    avmpDEVICEID = "";

                String avmpLAT = paramsMap.get("LAT");
                if (avmpLAT == null)
                    avmpLAT = "";

                String avmpLNG = paramsMap.get("LNG");
                if (avmpLNG == null)
                    avmpLNG = "";

                if (ValidationUtils.hasEmpty(avmpDATA, avmpTIME, avmpAPI, avmpV)) {
                    String.format("Input map value invalid : some key not exits or the relative value is empty");
                    throw new SecException("", 601);
                }

                signType = 10;
                // ECODE leads the array, followed by the required fields and then the optional
                // ones, in this order.
                params = new String[] { avmpECODE, avmpDATA, avmpTIME, avmpAPI, avmpV, avmpSID, avmpTTID, avmpDEVICEID, avmpLAT, avmpLNG };
                break;
            case 16:
                // Uses the same rules and order as actionType 5, plus an optional EXT value as the
                // eleventh element, with signType 11.
                if (paramsMap != null && paramsMap.size() < 4) {
                    String.format("Input map size invalid,required size is %d and actual size is %d", 4, paramsMap.size());
                    throw new SecException("", 601);
                }

                String avmpv2DATA = paramsMap.get("DATA");
                String avmpv2TIME = paramsMap.get("TIME");
                String avmpv2API = paramsMap.get("API");
                String avmpv2V = paramsMap.get("V");

                String avmpv2ECODE = paramsMap.get("ECODE");
                if (avmpv2ECODE == null)
                    avmpv2ECODE = "";

                String avmpv2SID = paramsMap.get("SID");
                if (avmpv2SID == null)
                    avmpv2SID = "";

                String avmpv2TTID = paramsMap.get("TTID");
                if (avmpv2TTID == null)
                    avmpv2TTID = "";

                String avmpv2DEVICEID = paramsMap.get("DEVICEID");
                if (avmpv2DEVICEID == null)
                    avmpv2DEVICEID = "";

                String avmpv2LAT = paramsMap.get("LAT");
                if (avmpv2LAT == null)
                    avmpv2LAT = "";

                String avmpv2LNG = paramsMap.get("LNG");
                if (avmpv2LNG == null)
                    avmpv2LNG = "";

                String extFields = paramsMap.get("EXT");
                if (extFields == null)
                    extFields = "";

                if (ValidationUtils.hasEmpty(avmpv2DATA, avmpv2TIME, avmpv2API, avmpv2V)) {
                    String.format("Input map value invalid : some key not exits or the relative value is empty");
                    throw new SecException("", 601);
                }

                signType = 11;
                params = new String[] { avmpv2ECODE, avmpv2DATA, avmpv2TIME, avmpv2API, avmpv2V, avmpv2SID, avmpv2TTID, avmpv2DEVICEID, avmpv2LAT, avmpv2LNG,
                        extFields };
                break;
            case 8:
                signType = 2;
                // Needs exactly two entries, INPUT and ENCRYPTEDKEY, both non-empty.
                if (paramsMap != null && (paramsMap.size() != 2)) {
                    String.format("Input map size invalid,required size is %d and actual size is %d", 2, paramsMap.size());
                    throw new SecException("", 601);
                }

                String keyedInput = paramsMap.get("INPUT");
                String ENCRYPTEDKEY = paramsMap.get("ENCRYPTEDKEY");

                if (ValidationUtils.hasEmpty(keyedInput, ENCRYPTEDKEY)) {
                    String.format("Input map value invalid : some key not exits or the relative value is empty");
                    throw new SecException("", 601);
                }
                params = new String[]{keyedInput, ENCRYPTEDKEY};
                break;
            case 10:
                signType = 2;
                // Needs exactly two entries, STR1 and STR2, both non-empty. This becomes
                // actionIndex 9, which signParams runs with an empty appKey.
                if (paramsMap != null && (paramsMap.size() != 2)) {
                    String.format("Input map size invalid,required size is %d and actual size is %d", 2, paramsMap.size());
                    throw new SecException("", 601);
                }

                String strOne = paramsMap.get("STR1");
                String strTwo = paramsMap.get("STR2");

                if (ValidationUtils.hasEmpty(strOne, strTwo)) {
                    String.format("Input map value invalid : some key not exits or the relative value is empty");
                    throw new SecException("", 601);
                }
                params = new String[] { strOne, strTwo };
                break;
            case 18:
                signType = 2;
                // Accepts one or two entries. With two, the second must be a non-empty ATLAS. With
                // one, atlasName stays "", so {"INPUT":"x"} gives ["x", ""].
                if (paramsMap != null && ((paramsMap.size() <= 0 || (paramsMap.size() > 2)))) {
                    String.format("Input map size invalid : required size is 1 OR 2 and actual size is \"%d\"", paramsMap.size());
                    throw new SecException("", 601);
                }

                String atlasName = "";
                if (paramsMap.size() == 2) {
                    atlasName = paramsMap.get("ATLAS");
                    if (atlasName == null || atlasName.length() <= 0) {
                        throw new SecException("", 601);
                    }
                }

                String atlasInput = paramsMap.get("INPUT");

                if (ValidationUtils.hasEmpty(atlasInput)) {
                    String.format("Input map value invalid : some key not exits or the relative value is empty");
                    throw new SecException("", 601);
                }

                params = new String[] { atlasInput, atlasName };
                break;

            default:
                break;
        }

        // Catches actionTypes that no case handled, such as the AES fallback of 20.
        if (params == null || signType == 0) {
            throw new SecException("", 601);
        }

        // The index passed on is one less than the actionType, so actionType 10 reaches signParams
        // as 9.
        return signParams(params, signType, appKey, actionType - 1, authCode == null ? "" : authCode);
    }
}
