/*
 * Records the life of one sent message: its ids, the times it was sent, queued, dequeued,
 * transmitted, acknowledged and handed on, its outcome and failure reason. It reports these once
 * as event 66001 on page "accs.sendMsg" through UTMini. Setters and hooks may be called in any
 * order, and any time never stamped is reported as "0". commitUT builds a string map, logs it at
 * debug level and submits it.
 */
package com.taobao.accs.ut.statistics;

import com.taobao.accs.ut.UTAdapterUtil;
import com.taobao.accs.utl.ALog;
import com.taobao.accs.utl.UTMini;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class SendMsgStatistic implements UTInterface {

    private static final String TAG = "accs.SendMsgStatistic";

    private static final String SEND_MSG_PAGE_NAME = "accs.sendMsg";

    private long date;

    private long enter_queue_date;

    private long take_date;

    private long send_date;

    private long receive_ack_date;

    private long to_bz_date;

    private boolean ret;

    private String device_id;

    private String service_id;

    private String data_id;

    private String data_type;

    private String fail_reasons;

    private boolean isCommitted;

    public void setDeviceId(String deviceId) {
        device_id = deviceId;
    }

    public void setServiceId(String serviceId) {
        service_id = serviceId;
    }

    public void setDataId(String dataId) {
        data_id = dataId;
    }

    public void onSend() {
        date = System.currentTimeMillis();
    }

    public void onEnterQueueData() {
        enter_queue_date = System.currentTimeMillis();
    }

    public void onTakeFromQueue() {
        take_date = System.currentTimeMillis();
    }

    public void onSendData() {
        send_date = System.currentTimeMillis();
    }

    public void setRet(boolean ret) {
        this.ret = ret;
    }

    public void setFailReason(String failReason) {
        fail_reasons = failReason;
    }

    /**
     * Known codes map to text, e.g. -4 gives "msg too large"; 200 returns and keeps the previous
     * reason; any other code is stored as its digits, e.g. 503 gives "503".
     */
    public void setFailReason(int errorCode) {
        switch (errorCode) {
            case -4:
                setFailReason("msg too large");
                return;
            case -3:
                setFailReason("service not available");
                return;
            case -2:
                setFailReason("param error");
                return;
            case -1:
                setFailReason("network fail");
                return;
            case 200:
                return;
            case 300:
                setFailReason("app not bind");
                return;
        }
        setFailReason(String.valueOf(errorCode));
    }

    public void onRecAck() {
        receive_ack_date = System.currentTimeMillis();
    }

    public void onToBizDate() {
        to_bz_date = System.currentTimeMillis();
    }

    public void setDataType(String dataType) {
        data_type = dataType;
    }

    public void commitUT() {
        // The flag is set before any work, so later calls do nothing even when this first commit
        // throws.
        if (!isCommitted) {
            isCommitted = true;
            String arg1 = null;
            String arg2 = null;
            String arg3 = null;
            Map<String, String> args = new HashMap<String, String>();
            try {
                arg1 = device_id;
                // arg3 is always "138" and arg2 stays null.
                arg3 = String.valueOf(138);

                args.put("device_id", device_id);
                args.put("service_id", service_id);
                args.put("data_id", data_id);
                args.put("date", String.valueOf(date));
                args.put("enter_queue_date", String.valueOf(enter_queue_date));
                args.put("take_date", String.valueOf(take_date));
                args.put("send_date", String.valueOf(send_date));
                args.put("ret", ret ? "y" : "n");
                // A missing reason is sent as "", while a missing data_type stays null in the map.
                args.put("fail_reasons", fail_reasons != null ? fail_reasons : "");
                args.put("receive_ack_date", String.valueOf(receive_ack_date));
                args.put("to_bz_date", String.valueOf(to_bz_date));
                args.put("data_type", data_type);

                // The log line is built only when debug printing is on.
                if (ALog.isPrintLog(ALog.Level.D)) {
                    ALog.d(TAG, UTAdapterUtil.getCommitInfo(66001, arg1, arg2, arg3, args));
                }

                UTMini.getInstance().commitEvent(66001, SEND_MSG_PAGE_NAME, arg1, arg2, arg3, args);
            } catch (Throwable e) {
                ALog.d(TAG,UTAdapterUtil.getCommitInfo(66001, arg1, arg2, arg3, args) + " " + e.toString());
            }

        }
    }
}
