/*
 * Handles each push-channel callback on its own. A message body is parsed into a Message and
 * turned into a notification, while errors and registration changes are only logged.
 */
package com.jalronex.tank.uc;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivovia.base.swan.bean.Message;
import com.brivovia.base.swan.service.SwanAbstractIntentService;
import com.ucweb.db.xlib.swan.SwanNotification;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The app's push service: the push channel hands it registration changes and messages; a message is shown as a
 * notification that opens the launcher.
 */
public class SwanPushService extends SwanAbstractIntentService {
    private static final String TAG = "SwanPushService";

    @Override
    public void swanOnMessage(Context context, Intent intent) {
        try {
            // The intent's "body" extra holds the message JSON; text that is not JSON ends in the
            // catch below and shows nothing.
            Message message = Message.from(new JSONObject(intent.getStringExtra("body")));
            Map<String, String> exts = message.getExts();
            long msgId = 0;
            int type = 0;
            // The message id and type come as strings in exts and stay 0 when absent; for example,
            // "swanMsgId":"42" gives msgId 42. A non-numeric value throws NumberFormatException,
            // which the catch below does not take.
            if (exts != null && exts.get("swanMsgId") != null) {
                msgId = Long.parseLong(exts.get("swanMsgId"));
            }
            if (exts != null && exts.get("swanMsgType") != null) {
                type = Integer.parseInt(exts.get("swanMsgType"));
            }
            SwanNotification.show(context, message.getTitle(), message.getText(), msgId, type);
        } catch (JSONException e) {
            Log.e(TAG, "Push message is not JSON.", e);
        }
    }

    @Override
    public void swanOnError(Context context, String errorMessage) {
        Log.e(TAG, "Push error: " + errorMessage);
    }

    @Override
    public void swanOnRegistered(Context context, String deviceToken) {
        Log.i(TAG, "Push registered: " + deviceToken);
    }

    @Override
    public void swanOnUnregistered(Context context, String deviceToken) {
        Log.i(TAG, "Push unregistered: " + deviceToken);
    }
}
