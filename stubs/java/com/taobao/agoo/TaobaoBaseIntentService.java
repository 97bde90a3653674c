// Stand-in for the Agoo push SDK's base intent service (Alibaba Agoo, not available here): the push channel starts
// the app's subclass with an intent whose "command" extra says what happened, and the service hands it to the hook:
// "registration" / "unregistered" (extra "device_token"), "message" (the whole intent, message JSON in "body"),
// "error" (extra "error").
package com.taobao.agoo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class TaobaoBaseIntentService extends IntentService {
    public static final String EXTRA_COMMAND = "command";
    public static final String COMMAND_REGISTRATION = "registration";
    public static final String COMMAND_UNREGISTERED = "unregistered";
    public static final String COMMAND_MESSAGE = "message";
    public static final String COMMAND_ERROR = "error";
    public static final String EXTRA_DEVICE_TOKEN = "device_token";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_BODY = "body";

    public TaobaoBaseIntentService() {
        super("TaobaoBaseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String command = intent.getStringExtra(EXTRA_COMMAND);
        if (COMMAND_REGISTRATION.equals(command)) {
            onRegistered(context, intent.getStringExtra(EXTRA_DEVICE_TOKEN));
        } else if (COMMAND_UNREGISTERED.equals(command)) {
            onUnregistered(context, intent.getStringExtra(EXTRA_DEVICE_TOKEN));
        } else if (COMMAND_MESSAGE.equals(command)) {
            onMessage(context, intent);
        } else if (COMMAND_ERROR.equals(command)) {
            onError(context, intent.getStringExtra(EXTRA_ERROR));
        }
    }

    protected abstract void onRegistered(Context context, String deviceToken);

    protected abstract void onUnregistered(Context context, String deviceToken);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorMessage);
}
