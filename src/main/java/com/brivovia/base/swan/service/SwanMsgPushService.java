/*
 * Sends push messages to one device token or one user alias by posting a signed JSON request to a
 * fixed push server endpoint. Both public methods build the same string data map, differing only
 * in which of alias and tbDeviceToken is left empty, and hand it to postSignedMessage, which signs
 * it, wraps it in an envelope and posts it asynchronously; the outcome reaches the given
 * responseHandler.
 */
package com.brivovia.base.swan.service;

import android.content.Context;

import com.brivovia.base.common.http.AsyncHttpClient;
import com.brivovia.base.common.http.ResponseHandlerInterface;
import com.brivovia.base.common.util.SignUtil;
import com.brivovia.base.common.util.json.JSONUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息推送接口
 * <p/>
 * 
 */
public class SwanMsgPushService {

    private static final String baseUrl = "http://push-test.example:9358";
    private static final String sendMessagePath = "/agoo/sendMessage";


    private static final String callerName = "monitor";
    private static final String signKey = "YOUR_SIGN_KEY";

    /**
     * The sign is computed over data alone with callerName and signKey; the envelope then adds id
     * (current time in milliseconds), client {caller, ex: ""} and sign next to data, and the whole
     * map is posted as one JSON string.
     */
    private static void postSignedMessage(String path, Map<String, String> data, Context context,
                                          ResponseHandlerInterface responseHandler) {
        String sign = SignUtil.computeSign(callerName, signKey, data);

        Map<String, String> client = new HashMap<String, String>();
        client.put("caller", callerName);
        client.put("ex", "");
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("id", System.currentTimeMillis());
        args.put("data", data);
        args.put("client", client);
        args.put("sign", sign);
        new AsyncHttpClient().post(context, baseUrl + path, JSONUtil.getJSONObjectFor(args).toString(), responseHandler);
    }

    /**
     * 根据固件ID发送消息
     *
     * @param appKey
     * @param deviceToken 设备号
     * @param msgTitle    消息标题
     * @param context
     * @param responseHandler
     */
    public final static void sendMsgByDeviceId(String appKey, String deviceToken, String msgTitle, Context context,
                                               ResponseHandlerInterface responseHandler) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("appKey", appKey);
        // alias is empty so the message targets the device token alone.
        data.put("alias", "");
        data.put("tbDeviceToken", deviceToken);
        data.put("platform", "android");
        data.put("statTag", "TestPushService_Android");
        // payload is a JSON string nested inside data: fixed text "123", badge "1", and the given
        // title with a fixed suffix appended.
        Map map = new HashMap();
        map.put("text", "123");
        map.put("title", msgTitle + "【ExampleGame Demo消息】");
        map.put("badge", "1");

        data.put("payload", JSONUtil.getJSONObjectFor(map).toString());

        // Expiry is now plus 86,400,000 ms (24 h), added as a long before string concatenation;
        // e.g. now 1,000 gives "86401000".
        data.put("expired", System.currentTimeMillis() + 24 * 3600 * 1000 + "");

        postSignedMessage(sendMessagePath, data, context, responseHandler);
    }

    /**
     * 根据用户Id,发送消息
     *
     * @param appKey
     * @param alias           用户ID
     * @param msgTitle        消息标题
     * @param context
     * @param responseHandler
     */
    public final static void sendMsgByUserId(String appKey, String alias, String msgTitle, Context context,
                                             ResponseHandlerInterface responseHandler) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("appKey", appKey);
        data.put("alias", alias);
        // Mirror of sendMsgByDeviceId with tbDeviceToken empty, so the alias selects the
        // recipient.
        data.put("tbDeviceToken", "");
        data.put("platform", "android");
        data.put("statTag", "TestPushService_Android");
        Map map = new HashMap();
        map.put("text", "123");
        map.put("title", msgTitle + "【ExampleGame Demo消息】");
        map.put("badge", "1");

        data.put("payload", JSONUtil.getJSONObjectFor(map).toString());
        data.put("expired", System.currentTimeMillis() + 24 * 3600 * 1000 + "");

        postSignedMessage(sendMessagePath, data, context, responseHandler);

    }

}
