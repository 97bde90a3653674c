/*
 * Callbacks an app implements to follow bind, unbind, send and receive results;
 * SwanManager.bindApp wraps an implementation in an ACCS IAppReceiver that forwards each call to
 * the matching method here with the same arguments.
 */
package com.brivovia.base.swan;

import java.util.Map;

public interface ISwanAppReceiver {
    /**
     * 绑定用户信息回调
     */
    void onBindUser(String userId, int errorCode);

    /**
     * 业务自定义通道获取
     */
    String getService(String service);

    /**
     * 业务自定义通道获取
     */
    Map<String, String> getAllServices();

    /**
     * 接收消息
     */
    void onData(String userId, String dataId, byte[] data);

    /**
     * 绑定应用信息回调
     */
    void onBindApp(int errorCode);

    /**
     * 解绑用户信息回调
     */
    void onUnbindUser(int errorCode);

    /**
     * 解绑应用信息回调
     */
    void onUnbindApp(int errorCode);

    /**
     * 发送消息回调
     */
    void onSendData(String dataId, int errorCode);
}
