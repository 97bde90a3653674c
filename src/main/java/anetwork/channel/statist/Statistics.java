/*
 * Collects timing, size and trace data for one network request attempt and reports it to
 * AppMonitor. The transport calls the lifecycle callbacks as the request moves through DNS,
 * connect, response code, first data and completion; each callback stamps wall-clock times and
 * derives spans into a shared StatisticData. onFinish then fills in the remaining spans and
 * commits either a stats record or an exception record, registering each monitor point once per
 * process under a static lock. Trace callbacks fill a TraceRecord only when tracing was on at
 * construction and the host matches. Timeout and exception reports are built and committed on
 * AsyncTask background threads.
 */
package anetwork.channel.statist;

import android.os.AsyncTask;

import anet.channel.strategy.StrategyUtils;

import anetwork.channel.Header;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.degrade.util.DegradeHelper;
import anetwork.channel.entity.ConnTypeEnum;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.policy.SpdyErrorCache;
import anetwork.channel.stat.NetworkStat;
import anetwork.channel.trace.TraceConfig;
import anetwork.channel.trace.TraceRecord;
import anetwork.channel.trace.TraceUtils;
import anetwork.channel.traffic.TrafficStatsManager;

import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.Measure;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SuperviseData;

/**
 * 请求统计收集类
 */
public class Statistics {
	private static final String TAG = "ANet.Statistics";

    /**
     * Holds every derived measurement for this attempt. It is built from the same config and is
     * handed to NetworkStat by onFinish.
     */
    private StatisticData statData = null;
    
    /**
     * Null when tracing was off at construction. Every trace method checks it through
     * TraceUtils.isNeedTrace before touching it.
     */
    private TraceRecord traceRecord;

    private RequestConfig mConfig;

    /**
     * Set by onConnected and onSessionConnected and cleared by onDisconnected.
     */
    protected boolean isTcpConnected = false;

    /**
     * Set by onResponseCode. It is volatile so that threads other than the one receiving the
     * response see the change.
     */
    public volatile boolean isRequestResponsed = false;

    /**
     * Used only as log context here. It stays null until setSeqNo is called.
     */
    private String seqNo;

    /**
     * Process-wide flag read without the lock as a fast path, then checked again under the
     * matching lock, so each monitor point is registered at most once.
     */
    private static volatile boolean isNetworkStatsRegistered = false;

    private static volatile boolean isNetworkExceptionRegistered = false;

    private static Lock registerNetworkStatsLock = new ReentrantLock();

    private static Lock registerNetworkExceptionLock = new ReentrantLock();

    /**
     * Start of the whole request, taken from the ParcelableRequest and used for oneWayTime_ANet.
     * mStartTime marks this attempt only and feeds oneWayTime_AEngine.
     */
    protected long aNetStartTime;

    /**
     * Zero means onStarted has not run. onDataFinished and onFinish test this so spans are never
     * measured from the epoch.
     */
    protected long mStartTime = 0;

    protected long mDnsedTime;

    protected long mConnectTime;

    /**
     * Set only from SuperviseData in onStatisticsDataReceived.
     */
    protected long mSendBeginTime;

    /**
     * Written by onPosted from the local clock, or replaced by the native value in
     * onStatisticsDataReceived.
     */
    protected long mSendEndTime;

    protected long mResponseCodeTime;

    protected long mFirstDataTime;

    protected long mFinishTime;


    /**
     * Tracing is decided once, here. If it is off now, traceRecord stays null and no later trace
     * call records anything, even if tracing is switched on afterwards.
     */
    public Statistics(RequestConfig mConfig) {
        this.mConfig = mConfig;
        this.statData = new StatisticData(mConfig);
        if (TraceConfig.getInstance().isTraceOpen()) {
            this.traceRecord = new TraceRecord();
        }
    }

    /**
     * 设置当次请求唯一标示
     *
     * @param seqNo 唯一标示
     */
    public void setSeqNo(String seqNo) {
        this.seqNo = seqNo;
    }

    public void onStarted() {
        mStartTime = System.currentTimeMillis();
        // Every phase stamp starts equal to the start time, so a phase whose callback never fires
        // yields a zero span instead of a huge one. For example, without onDnsed, dnsTime becomes
        // 0.
        mDnsedTime = mStartTime;
        mConnectTime = mStartTime;
        mResponseCodeTime = mStartTime;
        mFirstDataTime = mStartTime;
        mFinishTime = mStartTime;
        // With no ParcelableRequest, the attempt start doubles as the overall start, so
        // oneWayTime_ANet equals oneWayTime_AEngine.
        aNetStartTime = (mConfig.getRequest() == null) ? mStartTime : mConfig.getRequest().reqStartTime;
    }

    public void onDnsed() {
        mDnsedTime = System.currentTimeMillis();
    }

    public void onConnected() {
        // The connect stamp is the base for rtt in onResponseCode, postBodyTime in onPosted and
        // spdyWaitTime.
        mConnectTime = System.currentTimeMillis();
        this.isTcpConnected = true;
    }

    /**
     * postBodyTime is measured from connect time here. onStatisticsDataReceived later replaces it
     * with the send-begin to send-end span when that data arrives.
     */
    public void onPosted() {
        mSendEndTime = System.currentTimeMillis();
        statData.postBodyTime = mSendEndTime - mConnectTime;
    }

    public boolean isNeedTrace(){
        return TraceUtils.isNeedTrace(traceRecord);
    }
    /**
     * Records the request side from a live connection. getRequestProperties throws
     * IllegalStateException once the connection is connected, so this must run before connecting.
     * Otherwise the catch only logs, leaving url set but requestHeaders unchanged.
     */
    public void onTraceRequest(HttpURLConnection conn, RequestConfig config){
        if (TraceUtils.isNeedTrace(traceRecord)) {
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                TBSdkLog.d("TRACE", seqNo, "HTTP onTraceRequest ---url=" + conn.getURL());
            }
            try {
               String originalHost = config.getHost();
               // A host outside the trace list only clears isMatchHost. No url or headers are
               // recorded for it.
               if (!TraceConfig.getInstance().isMatchTraceHost(originalHost)){
                   traceRecord.isMatchHost = false;
               }else {
                   traceRecord.url = conn.getURL().toString();
                   Map<String, List<String>> requestHeaders = new HashMap<String, List<String>>();
                   for (Map.Entry<String, List<String>> field : conn.getRequestProperties().entrySet()) {

                       List<String> valueList = null;
                       if (field.getValue() != null) {
                           // Each value list is copied, so later changes to the connection's
                           // properties do not alter the record. A null list stays null.
                           valueList = new ArrayList<String>(field.getValue());
                       }
                       requestHeaders.put(field.getKey(), valueList);
                   }
                   // These derived entries share the map with the real headers, so a real header
                   // with the same name, such as ip, is replaced.
                   requestHeaders.put("protocol", valueToArrayList(config.getConnType().toString()));
                   requestHeaders.put("isSSL", valueToArrayList(String.valueOf(config.isSsl())));
                   requestHeaders.put("ip", valueToArrayList(config.getHostIp()));
                   requestHeaders.put("port",valueToArrayList(config.getPort()));
                   requestHeaders.put("proxy",valueToArrayList(NetworkStatusHelper.getProxyType()));
                   traceRecord.requestHeaders = requestHeaders;
               }
            } catch (Throwable e) {
                TBSdkLog.e(TAG, seqNo, "[onTraceRequest] ---" + e.toString());
            }
        }

    }
    /**
     * Wraps one value for the header map. Null becomes an empty string, so every derived entry has
     * exactly one element.
     */
    private ArrayList<String> valueToArrayList(String value){
        ArrayList<String> valueList = new ArrayList<String>();
        valueList.add(value == null ? "" : value);
        return valueList;
    }

    /**
     * Passes null ip and port, so the config's own host ip and port are recorded.
     */
    public void onTraceRequest(RequestConfig config) {
        onTraceRequest(config, null, null);
    }

    /**
     * Records the request side from the config rather than from a connection. A non-null ip or
     * port overrides the config value; for example, a given ip with a null port records that ip
     * together with config.getPort().
     */
    public void onTraceRequest(RequestConfig config, String ip, String port) {
        if (!TraceUtils.isNeedTrace(traceRecord)) {
            return;
        }

        // A null config records nothing and leaves the record as it was.
        if (config != null) {
           TBSdkLog.d("TRACE", seqNo,"[onTraceRequest]---url=" + config.getOrigUrl());
            try {
               String originalHost = config.getHost();
               if (!TraceConfig.getInstance().isMatchTraceHost(originalHost)){
                   traceRecord.isMatchHost = false;
               }else {
                   traceRecord.url = config.getOrigUrl().toString();
                   Map<String, List<String>> requestHeaders = new HashMap<String, List<String>>();
                   List<Header> headers = config.getHeaders();
                   if (headers != null) {
                       for (Header header : headers) {
                           List<String> values = new ArrayList<String>();
                           // Each header is put under its name as a one-element list, so when two
                           // headers share a name only the later one remains.
                           values.add(header.getValue());
                           requestHeaders.put(header.getName(), values);
                       }
                   }
                   requestHeaders.put("protocol", valueToArrayList(config.getConnType().toString()));
                   requestHeaders.put("isSSL", valueToArrayList(String.valueOf(config.isSsl())));
                   requestHeaders.put("ip", valueToArrayList(ip == null ? config.getHostIp() : ip));
                   requestHeaders.put("port",valueToArrayList(port == null ? config.getPort() : port));
                   requestHeaders.put("proxy",valueToArrayList(NetworkStatusHelper.getProxyType()));
                   traceRecord.requestHeaders = requestHeaders;
                   byte[] requestBody = config.getRequestBody();
                   // The body is copied, not referenced. A null or empty body leaves any earlier
                   // requestBody untouched.
                   if (requestBody != null && requestBody.length > 0) {
                       byte[] dest = new byte[requestBody.length];
                       System.arraycopy(requestBody, 0, dest, 0, requestBody.length);
                       traceRecord.requestBody = dest;
                   }
              }
            } catch (Throwable e) {
                TBSdkLog.e(TAG, seqNo, "[onTraceRequest] ---" + e.toString());
            }
        }

    }

    /**
     * Stores the caller's array itself, unlike the copying paths, so later writes to that array
     * show up in the record.
     */
    public void onTraceRequestBody(byte[] data) {
        if (!TraceUtils.isNeedTrace(traceRecord)) {
            return;
        }
        traceRecord.requestBody = data;

    }

    /**
     * Once tracing applies, the status code is always stored. responseHeaders is replaced only
     * when headers is non-empty, so a null or empty map keeps any earlier headers.
     */
    public void onTraceResponse(int code, Map<String, List<String>> headers) {
        if (!TraceUtils.isNeedTrace(traceRecord)) {
            return;
        }

        try {
            traceRecord.statusCode = code;
            if (headers != null && !headers.isEmpty()) {
                Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
                for (Map.Entry<String, List<String>> field : headers.entrySet()) {

                    List<String> valueList = null;
                    if (field.getValue() != null) {
                        // Copied value by value. A null value list is kept as null under its key.
                        valueList = new ArrayList<String>();
                        for (String value : field.getValue()) {
                            valueList.add(value);
                        }
                    }
                    responseHeaders.put(field.getKey(), valueList);
                }
                traceRecord.responseHeaders = responseHeaders;
            }
        } catch (Throwable e) {
            TBSdkLog.e(TAG, seqNo, "[onTraceResponse] ---" + e.toString());
        }

    }

    public void onTraceResponseBody(byte[] data) {
        if (!TraceUtils.isNeedTrace(traceRecord)) {
            return;
        }
        if (data == null) {
            return;
        }

        try {
            // Zero-length bodies are ignored, keeping any earlier responseBody. Non-empty ones are
            // copied.
            if (data.length > 0) {
                byte[] dest = new byte[data.length];
                System.arraycopy(data, 0, dest, 0, data.length);
                traceRecord.responseBody = dest;
            }

        } catch (Throwable e) {
            TBSdkLog.e(TAG, seqNo, "[onTraceResponseBody]trace clone ResponseBody error.---" + e.toString());
        }

    }

    /**
     * Hands the filled record to TraceUtils.trace. concludeTraceResponse calls this after setting
     * the response body.
     */
    public void onTrace() {
        if (!TraceUtils.isNeedTrace(traceRecord)) {
            return;
        }
        TraceUtils.trace(traceRecord);
    }

    /**
     * Returns null when tracing does not apply. traceResponseData and concludeTraceResponse treat
     * null as a no-op, so callers can pass the result along unchecked. The expected order is:
     * create, then traceResponseData for each chunk, then concludeTraceResponse once.
     */
    public ByteArrayOutputStream createResponseTraceStream() {
        ByteArrayOutputStream traceStream = null;
        if (!TraceUtils.isNeedTrace(traceRecord)) {
            return traceStream;
        }
        traceStream = new ByteArrayOutputStream();
        return traceStream;

    }

    /**
     * Turns the buffered chunks into the response body, closes the stream, then emits the record.
     * onTrace runs even if flush failed, so the record is still sent, just without a body from
     * this stream.
     */
    public void concludeTraceResponse(ByteArrayOutputStream traceStream) {
        if (traceStream != null) {
            try {
                traceStream.flush();
                onTraceResponseBody(traceStream.toByteArray());
            } catch (Exception e1) {
                TBSdkLog.e(TAG, seqNo, "[concludeTraceResponse] flush traceStream error ---" + e1.toString());
            } finally {
                try {
                    traceStream.close();
                } catch (Exception e1) {
                    TBSdkLog.e(TAG, seqNo, "[concludeTraceResponse] close traceStream error ---" + e1.toString());
                }
            }
            onTrace();
        }
    }

    /**
     * Appends only the first length bytes of data. For example, a read that filled 512 bytes of a
     * 4096-byte buffer passes 512, so stale bytes are not traced. Write failures are only logged.
     */
    public void traceResponseData(ByteArrayOutputStream traceStream, byte[] data, int length) {
        if (traceStream != null) {
            try {
                traceStream.write(data, 0, length);
            } catch (Exception e) {
                TBSdkLog.w(TAG, seqNo, "[traceResponseData]trace response data error ---" + e.toString());
            }
        }
    }

    /**
     * 获取响应码回调
     */
    public void onResponseCode(int code, Map<String, List<String>> headers) {
        // The response is marked as seen before any header parsing, so the flag stays true even if
        // the s-rt value is malformed.
        isRequestResponsed = true;
        mResponseCodeTime = System.currentTimeMillis();
        if (headers != null) {
            // Only the first value under the key "s-rt" is used. A blank or non-numeric value
            // leaves serverRT unchanged.
            List<String> srtList = headers.get("s-rt");
            if (srtList != null && !srtList.isEmpty()) {
                String sRT = srtList.get(0);
                if (!StringUtils.isBlank(sRT)) {
                    try {
                        statData.serverRT = Long.parseLong(sRT);
                    } catch (NumberFormatException e) {
                        TBSdkLog.e(TAG, seqNo, "[onResponseCode]get serverRT error.", e);
                    }
                }
            }
        }
        // The network round trip excludes server time. Connected at 1000 ms, code at 1300 ms and
        // s-rt 120 give rtt 180. onStatisticsDataReceived may later overwrite rtt and netTime.
        statData.rtt = mResponseCodeTime - mConnectTime - statData.serverRT;
        statData.netTime = statData.rtt;
    }

    public void onDataFirstReceived() {
        this.mFirstDataTime = System.currentTimeMillis();
        // Measured from the attempt start, not from connect. onStatisticsDataReceived may rebase
        // it on the native request start.
        statData.firstDataTime = mFirstDataTime - mStartTime;
    }

    /**
     * 
     * @param datasize
     *            in bytes
     */
    public void onDataFinished(long datasize) {
        // Guards against a missing onStarted, so spans are not computed from a zero start.
        if (mStartTime == 0) {
            this.onStarted();
        }

        this.mFinishTime = System.currentTimeMillis();
        // Only plain HTTP takes its send size from the configured post size. The other path gets
        // sendSize from onStatisticsDataReceived.
        if (ConnTypeEnum.HTTP == mConfig.getConnType()) {
            statData.sendSize = mConfig.getPostSize();
        }
        statData.totalSize = datasize;
        // Receive time runs from the first data chunk to now. dataSpeed is bytes per millisecond:
        // 5000 bytes over 250 ms give 20. When recDataTime is 0, the whole size is used to avoid
        // dividing by zero.
        statData.recDataTime = mFinishTime - mFirstDataTime;
        statData.receiveDataTime = statData.recDataTime;
        statData.dataSpeed = (statData.recDataTime > 0) ? (statData.totalSize / statData.recDataTime) : statData.totalSize;
        // Traffic is reported here, so a sendSize from onStatisticsDataReceived is counted only if
        // that call came first.
        onTrafficStatsReport();
    }

    public void onDisconnected() {
        this.isTcpConnected = false;
    }

    public void onFinish(DefaultFinishEvent event, boolean statEnable) {
        if (mStartTime == 0) {
            this.onStarted();
        }

        this.mFinishTime = System.currentTimeMillis();
        // Any positive HTTP code counts as success, so a 404 is committed as stats, not as an
        // exception. A null event keeps the previous isRequestSuccess.
        if (event != null) {
            statData.resultCode = event.getHttpCode();
            if (statData.resultCode > 0) {
                statData.isRequestSuccess = true;
            } else {
                statData.isRequestSuccess = false;
            }
        }
        // Spans are finalized and committed before the data goes to NetworkStat, so the stored
        // object already holds dnsTime, both oneWayTime values and the API key.
        this.commitReqStatData(statEnable);
        // Hosts that StrategyUtils.isACCSHost accepts are left out of NetworkStat.
        if (!StrategyUtils.isACCSHost(mConfig.getHost()))
            NetworkStat.getNetworkStat().put(mConfig.getOrigUrl().toString(), getStatisticData());
    }

    /**
     * Declares the stats point's dimension and measure names, which must match the keys that
     * commitNetworkStats fills. The flag is set in finally, so after a failed attempt registration
     * is not tried again.
     */
    private void registerNetworkStatsAppMonitor() {

        registerNetworkStatsLock.lock();
        try {
            if (!isNetworkStatsRegistered) {
                TBSdkLog.i(TAG, seqNo, "[registerNetworkStatsAppMonitor]register NetworkStats AppMonitor executed.");
                DimensionSet dimensions = DimensionSet.create();
                dimensions.addDimension("host");
                dimensions.addDimension("ip");
                dimensions.addDimension("port");
                dimensions.addDimension("isSSL");
                dimensions.addDimension("isIPProxy");
                dimensions.addDimension("proxyType");
                dimensions.addDimension("isDNS");
                dimensions.addDimension("protocolType");
                dimensions.addDimension("retryTimes");
                dimensions.addDimension("isDemote");
                dimensions.addDimension("isCreateConn");
                dimensions.addDimension("netType");
                dimensions.addDimension("bizId");

                MeasureSet measures = MeasureSet.create();
                measures.addMeasure(new Measure("oneWayTime", Double.valueOf(0), Double.valueOf(0), Double.valueOf(60000)));
                measures.addMeasure("firstDataTime");
                measures.addMeasure("sendBeforeTime");
                measures.addMeasure("sendDataTime");
                measures.addMeasure("sendDataSize");
                measures.addMeasure("recDataTime");
                measures.addMeasure("serverRT");
                measures.addMeasure("tcpLinkDate");
                measures.addMeasure("recDataSize");

                AppMonitor.register(StatisticsUtil.NET_STATS_MODULE, StatisticsUtil.NET_STATS_MONITOR_POINT, measures, dimensions);
            }
        } catch (Throwable e) {
            TBSdkLog.e(TAG, seqNo, "[registerNetworkStatsAppMonitor] register NetworkStats appmonitor error ---" + e.toString());
        } finally {
            isNetworkStatsRegistered = true;
            registerNetworkStatsLock.unlock();
        }

    }

    /**
     * Registers the exception point with dimensions only and no measures, matching the null
     * measure set used at commit. As with the stats point, the flag is set even if registration
     * throws.
     */
    private static void registerNetworkExceptionAppMonitor() {

        registerNetworkExceptionLock.lock();
        try {
            if (!isNetworkExceptionRegistered) {
                TBSdkLog.i(TAG, "[registerNetworkExceptionAppMonitor]register NetworkException AppMonitor executed.");
                DimensionSet dimensions = DimensionSet.create();
                dimensions.addDimension("resultCode");
                dimensions.addDimension("exceptionType");
                dimensions.addDimension("host");
                dimensions.addDimension("errorMsg");
                dimensions.addDimension("exceptionStack");
                dimensions.addDimension("url");
                dimensions.addDimension("ip");
                dimensions.addDimension("port");
                dimensions.addDimension("isSSL");
                dimensions.addDimension("isIPProxy");
                dimensions.addDimension("proxyType");
                dimensions.addDimension("netType");
                dimensions.addDimension("isDNS");
                dimensions.addDimension("protocolType");
                dimensions.addDimension("dns");
                dimensions.addDimension("localIp");
                dimensions.addDimension("bizId");
                AppMonitor.register(StatisticsUtil.NET_STATS_MODULE, StatisticsUtil.NET_EXCEPTION_MONITOR_POINT, null, dimensions);
            }
        } catch (Throwable e) {
            TBSdkLog.e(TAG, "[registerNetworkExceptionAppMonitor] register NetworkException appmonitor error ---" + e.toString());
        } finally {
            isNetworkExceptionRegistered = true;
            registerNetworkExceptionLock.unlock();
        }
    }

    /**
     * Registration happens first, even when args is null or empty; in that case nothing is
     * committed. commitReqStatData and the three background report tasks all commit through here.
     */
    public static void commitNetworkException(Map<String, String> args) {
        if (!isNetworkExceptionRegistered) {
            registerNetworkExceptionAppMonitor();
        }
        try {
            if (args != null && !args.isEmpty()) {
                DimensionValueSet dimensionValues = DimensionValueSet.create();
                dimensionValues.setMap(args);
                AppMonitor.Stat.commit(StatisticsUtil.NET_STATS_MODULE, StatisticsUtil.NET_EXCEPTION_MONITOR_POINT, dimensionValues, null);
            }
        } catch (Throwable e) {
            TBSdkLog.e(TAG, "[commitNetworkException] commit NetworkException appmonitor error ---" + e.toString());
        }
    }

    private void commitNetworkStats(ApiInfo apiInfo) {
        if (!isNetworkStatsRegistered) {
            registerNetworkStatsAppMonitor();
        }
        try {
            // Requires a non-null ParcelableRequest. Otherwise the first req call throws, the
            // catch only logs, and nothing is committed.
            ParcelableRequest req = mConfig.getRequest();
            Map<String, String> demensions = new HashMap<String, String>();
            demensions.put("host", statData.host);
            demensions.put("ip", apiInfo.ip);
            demensions.put("port", apiInfo.port);
            demensions.put("isSSL", statData.isSSL ? "1" : "0");
            demensions.put("isIPProxy", !StringUtils.isBlank(req.getProxyType()) ? "1" : "0");
            demensions.put("proxyType", req.getProxyType());
            demensions.put("isDNS", mConfig.getDnsInfo() != null ? "1" : "0");
            demensions.put("protocolType", mConfig.getProtocolType());
            int retryTimes;
            // A degraded request counts one extra retry, so a current retry count of 2 is reported
            // as 3.
            if (req.getIsRequestDegrade()) {
                retryTimes = mConfig.getCurrentRetryTimes() + 1;
            } else {
                retryTimes = mConfig.getCurrentRetryTimes();
            }
            demensions.put("retryTimes", String.valueOf(retryTimes));
            demensions.put("isDemote", req.getIsHostDegrade() ? "1" : "0");
            // isCreateConn is 1 only when onSessionConnected supplied a positive connect time.
            demensions.put("isCreateConn", statData.tcpLinkDate > 0 ? "1" : "0");
            demensions.put("netType", req.getNetType());
            demensions.put("bizId", String.valueOf(mConfig.getBizId()));

            DimensionValueSet dimensionValues = DimensionValueSet.create();
            dimensionValues.setMap(demensions);

            MeasureValueSet measureValues = MeasureValueSet.create();
            measureValues.setValue("oneWayTime", statData.oneWayTime_AEngine);
            measureValues.setValue("firstDataTime", statData.firstDataTime);
            measureValues.setValue("sendBeforeTime", statData.spdyWaitTime);
            measureValues.setValue("sendDataTime", statData.postBodyTime);
            measureValues.setValue("sendDataSize", statData.sendSize);
            measureValues.setValue("recDataTime", statData.recDataTime);
            measureValues.setValue("recDataSize", statData.totalSize);
            measureValues.setValue("serverRT", statData.serverRT);
            measureValues.setValue("tcpLinkDate", statData.tcpLinkDate);
            AppMonitor.Stat.commit(StatisticsUtil.NET_STATS_MODULE, StatisticsUtil.NET_STATS_MONITOR_POINT, dimensionValues, measureValues);
        } catch (Throwable e) {
            TBSdkLog.e(TAG, "[commitNetworkStats] commit NetworkStats appmonitor error ---" + e.toString());
        }
    }

    /**
     * Computes the final spans from the stamps, then commits either stats or an exception record.
     * With statEnable false, everything is still computed but nothing is committed.
     */
    private void commitReqStatData(boolean statEnable) {
        // dnsTime is clamped to 0 when onDnsed never moved the stamp past the start.
        statData.dnsTime = (int) ((mDnsedTime > mStartTime) ? (mDnsedTime - mStartTime) : 0);
        statData.tcpConnTime = statData.tcpLinkDate;
        // oneWayTime_ANet spans the whole request from reqStartTime, and oneWayTime_AEngine covers
        // only this attempt. Request start 1000, attempt start 1200 and finish 1700 give 700 and
        // 500.
        statData.oneWayTime_ANet = mFinishTime - aNetStartTime;
        statData.oneWayTime_AEngine = mFinishTime - mStartTime;
        ApiInfo apiInfo = ApiInfo.getApiInfo(mConfig);
        statData.ip_port = apiInfo.ip_port;
        statData.api_v = apiInfo.getApiKey();

        if (statEnable) {
            if (statData.isRequestSuccess) { //success
                commitNetworkStats(apiInfo);
            } else {
                // fail
                ParcelableRequest req = mConfig.getRequest();
                String url = mConfig.getOrigUrl().toString();
                String subUrl;
                // URLs containing "??" are encoded whole. Others keep only authority and path,
                // dropping query and fragment; for example, host h with path /a/b and query x=1
                // becomes h/a/b.
                if (url.contains("??")) {
                    subUrl = URLEncoder.encode(url);
                } else {
                    subUrl = mConfig.getOrigUrl().getAuthority() + mConfig.getOrigUrl().getPath();
                }
                Map<String, String> demensions = new HashMap<String, String>();
                demensions.put("resultCode", String.valueOf(statData.resultCode));
                demensions.put("exceptionType", "rt");
                demensions.put("host", statData.host);
                demensions.put("errorMsg", "request fail");
                demensions.put("url", subUrl);
                demensions.put("ip", apiInfo.ip);
                demensions.put("port", apiInfo.port);
                demensions.put("isSSL", statData.isSSL ? "1" : "0");
                demensions.put("isIPProxy", !StringUtils.isBlank(req.getProxyType()) ? "1" : "0");
                demensions.put("proxyType", req.getProxyType());
                demensions.put("netType", req.getNetType());
                demensions.put("isDNS", mConfig.getDnsInfo() != null ? "1" : "0");
                demensions.put("protocolType", mConfig.getProtocolType());
                commitNetworkException(demensions);
            }
        }
    }

    /**
     * HttpURLConnection raise SocketTimeout
     * @param url
     */
    public void onSocketTimeout(final URL url) {
        try {
            // The report is built and committed in doInBackground, off the calling thread.
            // statData.timeoutType also gets "|socket" appended there, so that field is written
            // from the background thread.
            AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        if (statData != null) {
                            statData.timeoutType = statData.timeoutType + "|socket";
                        }
                        // A null map from getArgsMap skips the report entirely.
                        Map<String, String> args = StatisticsUtil.getArgsMap("HTTP Socket Timeout", null, mConfig);
                        if (args != null) {
                            // A null URL reports empty url and host strings.
                            String host = url == null ? "" : url.getHost();
                            args.put("url", url == null ? "" : url.toString());
                            args.put("localIp", StatisticsUtil.getLocalDnsIp(host));
                            args.put("dns", StatisticsUtil.getDnsInfo().toString());
                            args.put("host", host);
                            args.put("resultCode", String.valueOf(StatisticsUtil.TYPE_SOCKET_TIMEOUT_EXCEPTION));
                            args.put("exceptionType", "nw");
                            commitNetworkException(args);
                            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                                TBSdkLog.d(TAG, seqNo, "[onSocketTimeout] commit Network Exception args=" + args);
                            }
                        }
                    } catch (Exception e) {
                        TBSdkLog.w(TAG, "[onSocketTimeout] commit Network Exception error.", e);
                    }
                    return null;
                }
            };
            // Any failure to create or start the task is caught and printed, so the caller never
            // sees it.
            task.execute();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * 上报连接超时监控信息
     * @param url
     */
    public void onConnectTimeout(final URL url) {
        try {
            // Same flow as onSocketTimeout, but it appends "|connect" and reports the
            // connect-timeout result code.
            AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        if (statData != null) {
                            statData.timeoutType = statData.timeoutType + "|connect";
                        }
                        Map<String, String> args = StatisticsUtil.getArgsMap("HTTP Connect Timeout", null, mConfig);
                        if (args != null) {
                            String host = url == null ? "" : url.getHost();
                            args.put("url", url == null ? "" : url.toString());
                            args.put("localIp", StatisticsUtil.getLocalDnsIp(host));
                            args.put("dns", StatisticsUtil.getDnsInfo().toString());
                            args.put("host", host);
                            args.put("resultCode", String.valueOf(StatisticsUtil.TYPE_CONNECT_TIMEOUT_EXCEPTION));
                            args.put("exceptionType", "nw");
                            commitNetworkException(args);
                            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                                TBSdkLog.d(TAG, seqNo, "[onConnectTimeout] commit Network Exception args=" + args);
                            }
                        }
                    } catch (Exception e) {
                        TBSdkLog.w(TAG, "[onConnectTimeout] commit Network Exception error.", e);
                    }
                    return null;
                }
            };
            task.execute();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报exception 监控信息
     * @param errorCode
     * @param msg
     * @param t
     */
    public void onException(final int errorCode, final String msg, final Throwable t) {

        try {
            AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Unlike the timeout reports, the message and throwable come from the
                        // caller, and url and host come from the config.
                        Map<String, String> args = StatisticsUtil.getArgsMap(msg, t, mConfig);
                        if (args != null) {
                            String host = mConfig.getHost();
                            args.put("url", mConfig.getOrigUrl() == null ? "" : mConfig.getOrigUrl().toString());
                            args.put("localIp", StatisticsUtil.getLocalDnsIp(host));
                            args.put("dns", StatisticsUtil.getDnsInfo().toString());
                            args.put("host", host);
                            // An errorCode of 0 falls back to the recorded resultCode, so 0 with a
                            // stored 503 reports 503.
                            args.put("resultCode", (errorCode == 0 ? statData.resultCode : errorCode) + "");
                            args.put("exceptionType", "nw");
                            commitNetworkException(args);
                            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                                TBSdkLog.d(TAG, seqNo, "[onException] commit Network Exception args=" + args);
                            }
                        }
                    } catch (Exception e) {
                        TBSdkLog.w(TAG, "[onException] commit Network Exception error.", e);
                    }
                    return null;
                }
            };
            task.execute();
        } catch (Throwable e2) {
            TBSdkLog.w(TAG, "[onException] commit Network Exception error.", e2);
        }
    }

    /**
     * 是否需要对降级进行错误信息统计
     */
    public boolean onDegrade() {
        // Returns true only when DegradeHelper says the degrade count for this URL is exceeded. In
        // that case the host's entries in SpdyErrorCache are cleared first, and any exception
        // there is ignored.
        if (!DegradeHelper.isDegradeCountExceed(mConfig.getOrigUrl())) { // 降级信息未统计过
            return false;
        } 
        else {
            try {
                SpdyErrorCache.clearError(mConfig.getHost());
            } catch (Exception e) {
                // ignore
            }
            return true;
        }
    }

    public void onSessionConnected(long connectTime) {
        // This value is copied to tcpConnTime on finish and also decides isCreateConn.
        statData.tcpLinkDate = connectTime;
        isTcpConnected = true;
    }

    public void onStatisticsDataReceived(SuperviseData superviseData) {
        if (superviseData != null) {
            this.mSendEndTime = superviseData.sendEnd;
            this.mSendBeginTime = superviseData.sendStart;
            // If either native send stamp is non-positive, both fall back to the connect time,
            // which makes spdyWaitTime and postBodyTime 0.
            if (mSendEndTime <= 0 || mSendBeginTime <= 0) {
                mSendEndTime = mConnectTime;
                mSendBeginTime = mConnectTime;
            }

            // spdyWaitTime is the gap from connect to send start. The postBodyTime computed next
            // replaces the value onPosted set.
            statData.spdyWaitTime = mSendBeginTime - mConnectTime;
            statData.postBodyTime = (mSendEndTime > mSendBeginTime) ? (mSendEndTime - mSendBeginTime) : 0;
            // rtt runs from send start to response end. If that is not positive, the
            // connect-to-finish span is used, with now as the finish when mFinishTime is still 0.
            // serverRT is then removed: send start 2000, response end 2400 and serverRT 150 give
            // 250.
            statData.rtt = superviseData.responseEnd - mSendBeginTime;
            if (statData.rtt <= 0) {
                if (mFinishTime == 0) {
                    mFinishTime = System.currentTimeMillis();
                }
                statData.rtt = mFinishTime - mConnectTime;
            }
            statData.rtt = statData.rtt - statData.serverRT;
            statData.netTime = statData.rtt;
            // Measured from the native requestStart when it is not before mStartTime, otherwise
            // from mStartTime. Both cases rely on mFirstDataTime from onDataFirstReceived.
            statData.firstDataTime = (superviseData.requestStart >= mStartTime) ? (mFirstDataTime - superviseData.requestStart) : (mFirstDataTime - mStartTime);
            statData.responseBodySize = superviseData.recvBodySize;
            statData.oneWayTime_Jni = superviseData.responseEnd - superviseData.requestStart;
            statData.sendSize = superviseData.bodySize + superviseData.compressSize;
        } else {
            TBSdkLog.i(TAG, seqNo, "[onStatisticsDataReceived]底层统计数据为空");
        }
    }

    public StatisticData getStatisticData() {
        return statData;
    }

    public TraceRecord getTraceRecord() {
        return traceRecord;
    }

    public String getSeqNo() {
        return seqNo;
    }

    /**
     * Code 0 appends nothing. Any other code adds an entry to the trail kept in timeoutType, so 5
     * adds "|streamClosed:5".
     */
    public void onStreamClosed(int errorCode) {
        if (errorCode != 0 && statData != null) {
            statData.timeoutType = statData.timeoutType + "|streamClosed:" + errorCode;
        }
    }

    public void onSessionClosed(String errorMsg) {
        if (statData != null) {
            // Appends unconditionally, and a null message is added as the text null.
            statData.timeoutType = statData.timeoutType + "|sessionClosed:" + errorMsg;
        }
    }

    public void onTimeoutException(String errorMsg) {
        if (statData != null) {
            // Adds a "|timeout:" entry with the message to the same trail.
            statData.timeoutType = statData.timeoutType + "|timeout:" + errorMsg;
        }
    }

    /**
     * URL parts used as report dimensions and as the API key. Every field defaults to an empty
     * string, which getApiInfo keeps when the URL is null.
     */
    static class ApiInfo {
        /**
         * The authority as written: the host, plus the port only when the URL gives one
         * explicitly.
         */
        public String ip_port = "";

        public String ip = "";

        public String port = "";

        public String path = "";

        public String apiName = "";

        public String apiVersion = "";

        /**
         * Without an explicit port, getPort returns -1 and the scheme's default port is used. The API name and version
         * are taken only for MTOPSDK user agents on "/gw/" paths. For example, "/gw/api.name/1.0/"
         * splits into "", "gw", "api.name", "1.0", so the name is at index 2 and the version at
         * index 3. Fewer than four parts leaves both empty.
         */
        public static ApiInfo getApiInfo(RequestConfig mConfig) {
            ApiInfo result = new ApiInfo();
            URL url = mConfig.getOrigUrl();
            if (url != null) {
                result.ip_port = url.getAuthority();
                result.ip = url.getHost();
                if (url.getPort() > 0) {
                   result.port = String.valueOf(url.getPort());
                } else {
                   result.port = String.valueOf(url.getDefaultPort());
                }
                result.path = url.getPath();
                String ua = mConfig.getUserAgent();
                if (ua != null && ua.contains("MTOPSDK")) {
                    if (result.path.contains("/gw/")) {
                        String[] pathSplit = result.path.split("/");
                        if (pathSplit.length >= 4) {
                            result.apiName = pathSplit[2];
                            result.apiVersion = pathSplit[3];
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Joins name and version through StringUtils.concatStr2LowerCase. Both are empty for paths
         * that getApiInfo did not parse.
         */
        public String getApiKey() {
            return StringUtils.concatStr2LowerCase(apiName, apiVersion);
        }
    }

    /**
     * track traffic stats
     */
    private void onTrafficStatsReport() {
        // Sent and received bytes are counted together, so 300 sent and 5000 received add 5300
        // under this bizId, background flag and host.
        long size = statData.sendSize + statData.totalSize;
        TrafficStatsManager.addAndGet(mConfig.getBizId(), mConfig.getBackground(), mConfig.getHost(), size);
        TrafficStatsManager.count();
    }
}
