/*
 * Both getJson overloads end in one POST. The second builds a BaseRequest with a fresh IdGenerator
 * id and the given data. The first flattens that request into a map and sends its JSON text. The
 * handler is called back on AsyncHttpClient's worker thread.
 */
package com.brivovia.base.common.util;

import android.content.Context;

import com.brivovia.base.common.http.AsyncHttpClient;
import com.brivovia.base.common.http.JsonResponseHandler;
import com.brivovia.base.common.http.request.BaseRequest;
import com.brivovia.base.common.http.request.Client;
import com.brivovia.base.common.util.json.JSONUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a request envelope {id, client, data} as a JSON body and hands the JSON answer to the handler.
 */
public class AsyncHttpUtil {

    public static void getJson(Context context, String url, BaseRequest request, JsonResponseHandler handler) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("id", request.id);
        // A null client stays null in the body instead of being converted.
        body.put("client", request.client == null ? null : MapUtil.entity2Map(request.client));
        body.put("data", request.data);
        new AsyncHttpClient().post(context, url, JSONUtil.getJSONObjectFor(body).toString(), handler);
    }

    public static void getJson(Context context, String url, Map<String, Object> data, Client client,
                               JsonResponseHandler handler) {
        BaseRequest request = new BaseRequest(client);
        // The id is sent as the decimal string of the long.
        request.id = "" + IdGenerator.getBigIntId();
        request.data = data;
        getJson(context, url, request, handler);
    }
}
