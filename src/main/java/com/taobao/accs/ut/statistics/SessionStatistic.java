/*
 * Records one connection session: its ids, the connect, stop and close times, the close type and
 * reason, ping counts, retry count, status code, URL, connect type and proxy. It reports these
 * once as event 66001 on page "accs.session" through UTMini. Getters expose ret, the close reason
 * and the stop and close times to callers. commitUT derives two durations from the timestamps and
 * sends zero counters and codes as empty strings.
 */
package com.taobao.accs.ut.statistics;

import com.taobao.accs.ut.UTAdapterUtil;
import com.taobao.accs.utl.ALog;
import com.taobao.accs.utl.UTMini;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class SessionStatistic implements UTInterface {
	private static final String TAG = "accs.SessionStatistic";

	private static final String PINGTAG = "accs.Ping";
    private final String SESSION_PAGE_NAME = "accs.session";

    private final String PING_PAGE_NAME = "accs.ping";

    private String device_id;

    private String session_id;

    private boolean ret = false;

    private int fail_reasons;

    private long connection_start_date;

    private long connection_stop_date;

    /**
     * Stays 2 until setCloseType is called.
     */
    private int close_connection_type = 2;

    private long close_connection_date;

    private String close_reasons = "";

    private int ping_interval;

    private int ping_send_time;

    private int ping_rec_time;

    private int time;

    private int code;

    private String url;

    private String connect_type;

    private String proxy;


    private boolean isCommitted = false;

    public void setDeviceId(String deviceId) {
        device_id = deviceId;
    }

    public void setSessionId(String sessionId) {
        session_id = sessionId;
    }

    public void setRet(boolean ret) {
        this.ret = ret;
    }

    public boolean getRet() {
        return ret;
    }

    public void setFailReason(int failReason) {
        fail_reasons = failReason;
    }

    public void onStartConnect() {
        connection_start_date = System.currentTimeMillis();
    }

    public void onConnectStop() {
        connection_stop_date = System.currentTimeMillis();
    }

    public void onCloseConnect() {
        close_connection_date = System.currentTimeMillis();
    }

    public void setCloseType(int closeType) {
        close_connection_type = closeType;
    }

    public void setCloseReason(String closeReason) {
        close_reasons = closeReason;
    }

    public String getCloseReason() {
        return close_reasons;
    }

    /**
     * Counts every ping sent; onPingCBReceive counts the replies the same way.
     */
    public void onSendPing() {
        ping_send_time++;
        commitPingUT(true);
    }

    public void onPingCBReceive() {
        ping_rec_time++;
        commitPingUT(false);
    }

    public void setRetryTimes(int retryTimes) {
        time = retryTimes;
    }

    public void setStatusCode(int statusCode) {
        code = statusCode;
    }

    public void setConnectType(String type) {
        connect_type = type;
    }

    public long getConStopDate() {
        return connection_stop_date;
    }

    public long getConCloseDate() {
        return close_connection_date;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public void setPingInterval(int interval) {
        ping_interval = interval;
    }

    private void commitPingUT(boolean isSend) {
    }

    public void commitUT() {
        if (!isCommitted) {
            // Set first, so only one report is ever attempted per instance, even when it throws.
            isCommitted = true;
            String arg1 = null;
            String arg2 = null;
            String arg3 = null;
            Map<String, String> args = new HashMap<String, String>();
            try {

                // arg1 carries the close reason (null becomes "") and arg2 the session id.
                arg1 = close_reasons != null ? close_reasons : "";
                arg2 = session_id;
                arg3 = String.valueOf(138);

                args.put("device_id", device_id);
                args.put("session_id", session_id);
                args.put("ret", ret ? "y" : "n");
                // Zero means unset here and is sent as an empty string, e.g. a fail reason of 0 is
                // sent as "".
                args.put("fail_reasons", fail_reasons != 0 ? String.valueOf(fail_reasons) : "");
                args.put("connection_start_date", String.valueOf(connection_start_date));
                args.put("connection_stop_date", String.valueOf(connection_stop_date));
                args.put("close_connection_type", String.valueOf(close_connection_type));
                args.put("close_connection_date", String.valueOf(close_connection_date));
                args.put("close_reasons", close_reasons != null ? close_reasons : "");
                args.put("ping_interval", ping_interval != 0 ? String.valueOf(ping_interval) : "");
                args.put("ping_send_time", ping_send_time != 0 ? String.valueOf(ping_send_time) : "");
                args.put("ping_rec_time", ping_rec_time != 0 ? String.valueOf(ping_rec_time) : "");
                // The retry count is sent even when it is 0, unlike code.
                args.put("time", String.valueOf(time));
                args.put("code", code != 0 ? String.valueOf(code) : "");
                args.put("connect_type", connect_type);
                args.put("url", url);
                // keeptime is close minus stop, e.g. stop at 10000 and close at 70000 gives
                // "60000"; if the close time was never stamped it stays 0 and the result is
                // negative.
                args.put("keeptime", String.valueOf(close_connection_date - connection_stop_date));
                // contime is stop minus start, e.g. start at 9200 and stop at 10000 gives "800".
                args.put("contime", String.valueOf(connection_stop_date - connection_start_date));
                args.put("proxy", proxy);

                if (ALog.isPrintLog(ALog.Level.D)) {
                    ALog.d(TAG, UTAdapterUtil.getCommitInfo(66001, arg1, arg2, arg3, args));
                }

                UTMini.getInstance().commitEvent(66001, SESSION_PAGE_NAME, arg1, arg2, arg3, args);
            } catch (Throwable e) {
                ALog.d(TAG, UTAdapterUtil.getCommitInfo(66001, arg1, arg2, arg3, args) + " " + e.toString());
            }
        }
    }
}
