package com.brivovia.base.common.http.request;

/**
 * The "client" block of every request: who is asking (app, SDK version, device).
 */
public class Client {
    /**
     * MapUtil.entity2Map turns these fields into the "client" object, so each field name is the
     * JSON key the server gets.
     */
    public long appKey;
    public String os;
    public String ver;
    public String dt;
    public String ttid;
    public String userAlias;
    public String imei;
    public String apiVer;
    public long appTime;
    public String brand;
    public String model;
}
