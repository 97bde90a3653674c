/*
 * Receives push callbacks from TaobaoBaseIntentService and, for registration, unregistration and
 * messages, first calls the matching abstract swan hook a subclass supplies, then reports the
 * event through SwanManager. Registration and unregistration pass the device token to both the
 * hook and the report. A delivered message goes to swanOnMessage, then its "body" extra is parsed
 * as JSON into a Message whose exts, when they carry swanMsgId, drive a message-arrival report.
 * Errors are passed straight to swanOnError without logging or reporting.
 */
package com.brivovia.base.swan.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brivovia.base.common.util.Logger;
import com.brivovia.base.swan.SwanManager;
import com.brivovia.base.swan.bean.Message;
import com.taobao.agoo.TaobaoBaseIntentService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户解析和处理swan消息报文
 * 
 */
public abstract class SwanAbstractIntentService extends TaobaoBaseIntentService{
    private final static String logTag = SwanAbstractIntentService.class.getSimpleName();
    
    @Override
    protected void onRegistered(Context context, String deviceToken) {
        // The hook runs before the report and one try covers both, so a throwing swanOnRegistered
        // also skips reportBindApp; the exception is only logged.
        try {
            Logger.debug(context, logTag, "Run onRegistered.");
            swanOnRegistered(context, deviceToken);
            SwanManager.reportBindApp(context, deviceToken);
        } catch (Exception e) {
            Logger.error(logTag, e, "Failed to onRegistered.");
        }
    }
    
    @Override
    protected void onUnregistered(Context context, String deviceToken) {
        // As in onRegistered, a failure in swanOnUnregistered skips reportDisRegister and is only
        // logged.
        try {
            Logger.debug(context, logTag, "Run onUnregistered.");
            swanOnUnregistered(context, deviceToken);
            SwanManager.reportDisRegister(context, deviceToken);
        } catch (Exception e) {
            Logger.error(logTag, e, "Failed to onUnregistered.");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        try {
            Logger.debug(context, logTag, "Run onMessage.");
            
            //上报消息到达
            try {
                swanOnMessage(context, intent);
            } catch (Exception e) {
                Logger.error(logTag, e, "Failed to report msgArrive --> swanOnMessage().");
            }
            
            String message = intent.getStringExtra("body");
            if (TextUtils.isEmpty(message)) {
                Logger.debug(context, logTag, "A message delivered, but content is empty.");
            } else {
                Logger.debug(context, logTag, "A message delivered, content=%s.", message);
                
                Message messageObj = parseMessage(message);
                if (messageObj != null) {
                    Logger.debug(context, logTag, "Success to parse a message, msgObj=%s.", messageObj.toString());
                    //上报消息到达
                    if (messageObj.getExts() != null && messageObj.getExts().get("swanMsgId") != null) {
                        String swanMsgId = messageObj.getExts().get("swanMsgId");
                        long msgId = 0;
                        if (swanMsgId != null) {
                            msgId = Long.valueOf(swanMsgId).longValue();
                        }
                        
                        String swanMsgType = messageObj.getExts().get("swanMsgType");
                        // swanMsgType is optional and defaults to 0; e.g. exts {swanMsgId:"42"}
                        // reports msgId 42, msgType 0 and a null Job_Tag.
                        int msgType = 0;
                        if (swanMsgType != null) {
                            msgType = Integer.valueOf(swanMsgType).intValue();
                        }
                        SwanManager.reportMsgArrive(context, msgId, msgType,
                            messageObj.getExts().get("Job_Tag"));
                    }
                }
            }
            
        } catch (Exception e) {
            Logger.error(logTag, e, "Failed to report msgArrive.");
        }
    }
    
    @Override
    protected void onError(Context context, String errorMessage) {
        // Unlike the other callbacks there is no try here, so an exception from swanOnError
        // propagates to the caller.
        swanOnError(context, errorMessage);
    }
    
    /**
     * Returns null when the text is not valid JSON, after logging; onMessage then skips the
     * arrival report.
     */
    private Message parseMessage(String messageText) {
        Message msg = null;
        try {
            msg = Message.from(new JSONObject(messageText));
        } catch (JSONException e) {
            Logger.error(logTag, e, "Failed to parseMessage cos JSONException.");
        }
        
        return msg;
    }

    
    abstract public void swanOnMessage(Context context, Intent intent);
    
    /**
     * 处理错误信息
     * 
     * @param context
     * @param errorMessage
     */
    abstract public void swanOnError(Context context, String errorMessage);

    /**
     * 处理注册信息
     * 
     * @param context
     * @param deviceToken
     */
    abstract public void swanOnRegistered(Context context, String deviceToken);
    
    /**
     * 处理注销信息
     * 
     * @param context
     * @param deviceToken
     */
    abstract public void swanOnUnregistered(Context context, String deviceToken);
    
}
