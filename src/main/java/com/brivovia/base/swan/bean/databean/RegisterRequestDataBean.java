/*
 * Holds the app key and SDK token set by its constructor, with no accessors.
 */
package com.brivovia.base.swan.bean.databean;

/**
 * Data of the /report/device/register report.
 */
public class RegisterRequestDataBean {
    private long appKey;
    private String sdkToken;

    public RegisterRequestDataBean(long appKey, String sdkToken) {
        this.appKey = appKey;
        this.sdkToken = sdkToken;
    }
}
