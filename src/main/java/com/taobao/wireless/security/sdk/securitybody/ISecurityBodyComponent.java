/*
 * Interface for a component that is set up with an app key and then returns data strings.
 */
package com.taobao.wireless.security.sdk.securitybody;

public interface ISecurityBodyComponent {

    boolean initSecurityBody(String appKey);

    String getSecurityBodyDataEx(String data, String appKey, int flag);
}
