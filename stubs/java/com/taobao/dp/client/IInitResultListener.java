/*
 * Stand-in for the device security SDK's init callback (com.taobao.dp.client.IInitResultListener).
 */
package com.taobao.dp.client;

public interface IInitResultListener {

    void onInitFinished(String token, int resultCode);
}
