/*
 * Login details the app supplies; SwanManager.setLoginInfoImpl relays each getter to ACCS whenever
 * ACCS asks.
 */
package com.brivovia.base.swan;

public interface ISwanLoginInfo {

    String getUserId();

    String getSsoToken();

    String getSid();

    String getNick();

    String getHeadPicLink();

    String getEcode();

    boolean getCommentUsed();

}
