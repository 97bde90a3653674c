/*
 * The constructor sets the app key and SDK token; there are no accessors.
 */
package com.brivovia.base.swan.bean.databean;

/**
 * Data of the /report/device/disregister report.
 */
public class DisregisterRequestDataBean {
    private long appKey;
    private String sdkToken;

    public DisregisterRequestDataBean(long appKey, String sdkToken) {
        this.appKey = appKey;
        this.sdkToken = sdkToken;
    }
}
