/*
 * from reads title and text with optString, so a missing one becomes an empty string. It builds
 * exts only when the JSON carries them; otherwise getExts returns null.
 */
package com.brivovia.base.swan.bean;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A push message body: {"title":..,"text":..,"exts":{..}}. The exts values are kept as strings; exts may also come
 * as a JSON text.
 */
public class Message {
    private String title;
    private String text;
    private Map<String, String> exts;

    public static Message from(JSONObject json) throws JSONException {
        Message msg = new Message();
        msg.title = json.optString("title");
        msg.text = json.optString("text");
        JSONObject extsJson = json.optJSONObject("exts");
        // exts may also come as a string holding JSON text. It is parsed here, and malformed text
        // throws JSONException to the caller.
        if (extsJson == null && json.optString("exts").length() > 0) {
            extsJson = new JSONObject(json.getString("exts"));
        }
        if (extsJson != null) {
            msg.exts = new HashMap<String, String>();
            Iterator<String> keys = extsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString turns any non-null value into text, so {"swanMsgId":42} is kept as
                // "42".
                msg.exts.put(key, extsJson.getString(key));
            }
        }
        return msg;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public Map<String, String> getExts() {
        return exts;
    }

    @Override
    public String toString() {
        return "Message [title=" + title + ", text=" + text + ", exts=" + exts + "]";
    }
}
