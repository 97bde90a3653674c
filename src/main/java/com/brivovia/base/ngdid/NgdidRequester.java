/*
 * Builds and sends the request that asks the server to generate an NGDID. requestNgdid takes the
 * app name, app version and server base URL from the NGDIDGenerator singleton. buildRequest then
 * joins the collected device info with client metadata, and the result goes to
 * AsyncHttpUtil.getJson together with the caller's handler, which receives the outcome.
 */
package com.brivovia.base.ngdid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.brivovia.base.common.http.JsonResponseHandler;
import com.brivovia.base.common.http.request.BaseRequest;
import com.brivovia.base.common.http.request.Client;
import com.brivovia.base.common.util.AsyncHttpUtil;
import com.brivovia.base.common.util.IdGenerator;

import java.util.Map;

class NgdidRequester {
    /**
     * Appended to the generator's server base URL with no separator added.
     */
    private static final String generatePath = "/base/ngdid/generate";

    public void requestNgdid(Context context, JsonResponseHandler handler) {
        try {
            BaseRequest request = NgdidRequester.buildRequest(NGDIDGenerator.getInstance().getAppName(), NGDIDGenerator.getInstance().getAppVer(), context);
            String url = NGDIDGenerator.getInstance().getServerBaseUrl() + generatePath;
            AsyncHttpUtil.getJson(context, url, request, handler);
        } catch (Exception e) {
            if (handler != null) {
                handler.sendFailureMessage(-4, null, e);
            }
        }
    }

    /**
     * IMEI for the client block; "" when the context or TelephonyManager is null or the call
     * throws.
     */
    private static String readImei() {
        String imei = "";
        NGDIDGenerator generator = NGDIDGenerator.getInstance();
        Context context = generator.getContext();
        if (context != null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = telephonyManager != null ? telephonyManager.getDeviceId() : "";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return imei;
    }

    /**
     * Client metadata holds fixed os and ver values, the IMEI, the app's versionCode as a string,
     * the current time in milliseconds and the Build brand and model; apiVer stays unset if the
     * package lookup fails.
     */
    public static Client buildClient(Context context) {
        Client client = new Client();
        client.os = "android";
        client.ver = "1.1";
        client.imei = NgdidRequester.readImei();

        try {
            client.apiVer = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        client.appTime = System.currentTimeMillis();
        client.brand = Build.BRAND;
        client.model = Build.MODEL;
        return client;
    }

    /**
     * Device info is collected synchronously, so the file and system-service reads run on the
     * calling thread; the params map becomes data, and the id is a fresh IdGenerator value as a
     * string.
     */
    public static BaseRequest buildRequest(String appName, String appVer, Context context) {
        NgdidParams ngdidParams = DeviceInfoReader.collectDeviceInfo();
        ngdidParams.setAppName(appName);
        ngdidParams.setAppVersion(appVer);

        Map<String, Object> param = ngdidParams.toMap();

        BaseRequest baseRequest = new BaseRequest(buildClient(context));
        baseRequest.id = "" + IdGenerator.getBigIntId();
        baseRequest.data = param;
        return baseRequest;
    }

}
