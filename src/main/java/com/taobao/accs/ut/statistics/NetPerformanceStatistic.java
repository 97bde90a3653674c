/*
 * Collects the network measurements of one request. The constructor fills fixed defaults, onSucc
 * and onFail set ret to "1" or "0", and four hooks stamp the current wall-clock time into their
 * fields. Callers fill the remaining public fields directly.
 */
package com.taobao.accs.ut.statistics;

import java.net.URL;

@SuppressWarnings("unused")
public class NetPerformanceStatistic implements UTInterface {

    private static final String TAG = "NetPerformanceStatistic";

    private static final String PAGE_NAME = "Page_Network";

    

    public String ip;

    public int port;

    public String protocolType;

    public long fromTnetrecvTimePoint;

    public long toTnetSendTimePoint;

    public long sendTimePoint;

    public long recvTimePoint;

    public String firstDataTime = "";

    public String sendDataTime = "";

    public String recDataTime = "";

    public String sendBeforeTime;

    public String serverRT = "";

    public String oneWayTime;

    public String ret;

    public String isDNS;

    public String sendDataSize;

    public String retryTimes = "";

    public boolean isProxy = false;

    public String proxyType = "";

    public String isDemote = "false";

    public String sdkv;

    public String tcpLinkDate;

    public String recDataSize;

    private boolean isCommitted = false;

    private URL targetUrl;

    private String host;

    private String isSSL;

    

    /**
     * The uri argument is stored only as the host.
     */
    public NetPerformanceStatistic(String uri) {
        try {
            this.host = uri;
            protocolType = "ACCS_CUSTOM_FRAME";
            sdkv = "138";
            isDNS = "0";
            tcpLinkDate = "0";
            proxyType = "";
            isSSL = "true";
        } catch (Throwable e) {
        }
    }

    

    public void onSucc() {
        ret = "1";

    }

    public void onFail() {
        ret = "0";
    }

    /**
     * Times are milliseconds since the epoch, so two points give a duration, e.g. send at 1200 and
     * receive at 1500 is 300 ms.
     */
    public void onSend() {
        sendTimePoint = System.currentTimeMillis();
    }

    public void onRecv() {
        recvTimePoint = System.currentTimeMillis();
    }

    public void onToTnetSend() {
        toTnetSendTimePoint = System.currentTimeMillis();
    }

    public void onFromTnetRecv() {
        fromTnetrecvTimePoint = System.currentTimeMillis();
    }

    public void commitUT() {

    }
}
