/*
 * Collects the device facts and app identity through one setter per field. toMap then copies them
 * into a map whose keys are exactly the field names, in declaration order. Unset fields stay null
 * and are still put into the map, so the data always has all fourteen keys, with null for anything
 * not set.
 */
package com.brivovia.base.ngdid;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device facts and app of an ngdid generate request; {@link #toMap()} gives the request's data.
 */
class NgdidParams {
    /**
     * Integer rather than int, so an unset protocol version is null instead of 0.
     */
    private Integer protocolVersion;
    private String imei;
    private String imsi;
    private String macAddress;
    private String emmcSerial;
    private String emmcCid;
    private String emmcCsd;
    /**
     * The storage and memory sizes are kept as strings, so whoever sets them chooses their format
     * and unit.
     */
    private String externalStorageSize;
    private String dataStorageSize;
    private String totalMemory;
    private String simSerialNumber;
    private String bluetoothAddress;
    private String appName;
    private String appVersion;

    public void setProtocolVersion(Integer protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setEmmcSerial(String emmcSerial) {
        this.emmcSerial = emmcSerial;
    }

    public void setEmmcCid(String emmcCid) {
        this.emmcCid = emmcCid;
    }

    public void setEmmcCsd(String emmcCsd) {
        this.emmcCsd = emmcCsd;
    }

    public void setExternalStorageSize(String externalStorageSize) {
        this.externalStorageSize = externalStorageSize;
    }

    public void setDataStorageSize(String dataStorageSize) {
        this.dataStorageSize = dataStorageSize;
    }

    public void setTotalMemory(String totalMemory) {
        this.totalMemory = totalMemory;
    }

    public void setSimSerialNumber(String simSerialNumber) {
        this.simSerialNumber = simSerialNumber;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so iteration yields protocolVersion first and
        // appVersion last, matching the puts below, while a HashMap would give no fixed order.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("protocolVersion", protocolVersion);
        map.put("imei", imei);
        map.put("imsi", imsi);
        map.put("macAddress", macAddress);
        map.put("emmcSerial", emmcSerial);
        map.put("emmcCid", emmcCid);
        map.put("emmcCsd", emmcCsd);
        map.put("externalStorageSize", externalStorageSize);
        map.put("dataStorageSize", dataStorageSize);
        map.put("totalMemory", totalMemory);
        map.put("simSerialNumber", simSerialNumber);
        map.put("bluetoothAddress", bluetoothAddress);
        map.put("appName", appName);
        map.put("appVersion", appVersion);
        return map;
    }
}
