/*
 * Collects metrics for a single request as string fields that callers fill in. It reports them
 * once through UTAdapterUtil under page "Page_Network" with event id 65111. The constructor
 * records the request's identity, and onSucc and onFail set the result flag. commit builds the
 * argument map and sends host, oneWayTime and ret as the three leading arguments.
 */
package anet.channel.statist;

import anet.channel.entity.ConnType;
import anet.channel.util.ALog;
import com.taobao.accs.ut.UTAdapterUtil;

import java.util.HashMap;
import java.util.Map;

public class RequestStatist {
    public String isDemote = "false";

    public boolean isProxy;

    public String proxyType = "";

    public String isDNS = "0";

    public String protocolType;

    public String tcpLinkDate = "0";

    /**
     * SDK版本
     */
    public String sdkv;

    /**
     * 从发起到连接建立花费的时间
     */
    public String sendBeforeTime;

    /**
     * 请求发出第一包数据所花费的时间
     */
    public String firstDataTime;

    /**
     * 等待下行请求数据（RT时间）
     */
    public String recDataTime;

    /**
     * 下行数据包大小
     */
    public String recDataSize;

    /**
     * 请求发出数据时间
     */
    public String sendDataTime;

    /**
     * 请求上行数据量
     */
    public String sendDataSize;

    /**
     * 当次URL重试次数
     */
    public String retryTimes;

    /**
     * 端到端通信时间
     */
    public String oneWayTime;

    /**
     * 单次请求结果：（成功 or 失败） 1表示成功，0表示失败
     */
    public String ret = "0";

    public String serverRT;


    private String host;
    private String url;
    private String ip;
    private int port;

    private String isSSL;

    private boolean isCommitted = false;

    /**
     * Any Throwable is swallowed, and fields assigned before the failure keep their values. For
     * example, a null connType fails at name(), so host, url, ip, port and isProxy are set, but
     * protocolType, sdkv and isSSL stay null.
     */
    public RequestStatist(String url, String host, String ip, int port, boolean isProxy, ConnType connType) {
        try {
            this.host = host;
            this.url = url;
            this.ip = ip;
            this.port = port;
            this.isProxy = isProxy;
            this.protocolType = connType.name();
            this.sdkv = "1.1.2";
            // isSSL is the string "true" only when the URL starts with the lowercase prefix
            // "https", and "false" otherwise.
            this.isSSL = String.valueOf(url.startsWith("https"));
        } catch (Throwable e) {
        }
    }

    public void onSucc() {
        // ret is "1" for success and "0" for failure; it starts as "0", so a request never marked
        // successful reports failure.
        ret = "1";
    }

    public void onFail() {
        ret = "0";
    }

    private static final String TAG = "RequestStatist";

    public void commit() {
        // The flag is set before any work, so commit reports at most once, and a commit that
        // throws is not retried.
        if (isCommitted) {
            return;
        }
        isCommitted = true;

        String arg1 = host;
        String arg2 = oneWayTime;
        String arg3 = ret;
        // Fields that were never assigned go into the map as null values.
        Map<String, String> args = new HashMap<>();
        int eventId = 65111;
        try {
            args.put("URL", url);
            args.put("ip", ip);
            args.put("port", String.valueOf(port));
            args.put("isSSL", isSSL);
            args.put("isProxy", String.valueOf(isProxy));
            args.put("proxyType", proxyType);
            args.put("isDNS", isDNS);
            args.put("protocolType", protocolType);
            args.put("tcpLinkDate", tcpLinkDate);
            args.put("sdkv", sdkv);

            args.put("firstDataTime", firstDataTime);

            args.put("sendDataTime", sendDataTime);
            args.put("sendDataSize", sendDataSize);
            args.put("recDataTime", recDataTime);
            args.put("recDataSize", recDataSize);
            args.put("serverRT", serverRT);
            args.put("sendBeforeTime", sendBeforeTime);
            args.put("retryTimes", retryTimes);
            args.put("isDemote", isDemote);
            args.put("oneWayTime", oneWayTime);

            ALog.d("[commit]" + UTAdapterUtil.getCommitInfo(eventId, arg1, arg2, arg3, args.toString()), null);

            UTAdapterUtil.commit("Page_Network", eventId, arg1, arg2, arg3, args);
        } catch (Exception e) {
            // A failed commit is logged with the same summary that the debug line above would have
            // printed.
            ALog.e("[commit]" + UTAdapterUtil.getCommitInfo(eventId, arg1, arg2, arg3, args.toString()), "exception", e.toString());
        }
    }
}
