/*
 * Plain data holder for per-request fields, with os fixed to "android" and ver to "1.1" by
 * default.
 */
package com.brivovia.base.swan.bean;

public class BaseBean {
    private String os = "android";
    private String ver = "1.1";
    private long appKey;
    private String imei;
    private String ttid;
    private String userAlias;
    private long appTime;
    private String dt;
    private String apiVer;
}
