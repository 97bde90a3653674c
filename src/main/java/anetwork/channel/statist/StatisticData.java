/*
 * A mutable record of one request whose fields are written directly. The constructor copies only
 * the connection type, host and SSL flag from the config. Every other field starts at zero, false
 * or null, except timeoutType, which starts as an empty string.
 */
package anetwork.channel.statist;

import anetwork.channel.entity.ConnTypeEnum;
import anetwork.channel.entity.RequestConfig;

import java.io.Serializable;

/**
 * Timings (ms), sizes (bytes) and outcome of one request, filled by Statistics.
 */
public class StatisticData implements Serializable {
    /**
     * A fixed serialVersionUID keeps the serialized form readable while the field layout stays the
     * same.
     */
    private static final long serialVersionUID = 1L;

    public ConnTypeEnum connType;
    public String host;
    public boolean isSSL;
    public boolean isRequestSuccess;
    public int resultCode;
    public int retryTime;
    public int redirectTime;
    public String ip_port;
    public String api_v;
    public String timeoutType = "";

    public int dnsTime;
    public long tcpLinkDate;
    public long tcpConnTime;
    public long spdyWaitTime;
    public long postBodyTime;
    public long serverRT;
    public long rtt;
    public long netTime;
    public long firstDataTime;
    public long recDataTime;
    public long receiveDataTime;
    public long oneWayTime_AEngine;
    public long oneWayTime_ANet;
    public long oneWayTime_Jni;

    public long sendSize;
    public long totalSize;
    public long responseBodySize;
    public long dataSpeed;

    public StatisticData(RequestConfig config) {
        // With a null config, connType and host stay null and isSSL stays false.
        if (config != null) {
            connType = config.getConnType();
            host = config.getHost();
            isSSL = config.isSsl();
        }
    }

    @Override
    public String toString() {
        // Lists only a subset of the fields, so of the timings only oneWayTime_AEngine appears in
        // log output.
        return "StatisticData [connType=" + connType + ", host=" + host + ", resultCode=" + resultCode
                + ", isRequestSuccess=" + isRequestSuccess + ", oneWayTime_AEngine=" + oneWayTime_AEngine
                + ", totalSize=" + totalSize + ", retryTime=" + retryTime + ", timeoutType=" + timeoutType + "]";
    }
}
