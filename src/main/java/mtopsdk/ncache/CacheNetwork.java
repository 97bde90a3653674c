/*
 * Sends synchronous GET and POST requests through one delegate Network chosen at construction:
 * plain HTTP, the ANetwork channel, or the degradable network. The degradable network is also used
 * when the type is null. Every public send method calls sendRequest, which gets a RequestImpl from
 * buildRequest and then calls syncSend on the delegate. buildRequest decodes the URL, copies the
 * header map into a header list and exposes the body bytes through an anonymous IBodyHandler. A
 * null response is reported as a network exception statistic and then returned unchanged. POST
 * variants fix the retry count at 3, while GET variants take it from the caller.
 */
package mtopsdk.ncache;

import android.content.Context;

import anetwork.channel.Header;
import anetwork.channel.IBodyHandler;
import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.anet.ANetwork;
import anetwork.channel.degrade.DegradableNetwork;
import anetwork.channel.entity.BasicHeader;
import anetwork.channel.entity.RequestImpl;
import anetwork.channel.http.HttpNetwork;
import anetwork.channel.ssl.ISslCallback;
import anetwork.channel.stat.NetworkStat;
import anetwork.channel.statist.Statistics;
import anetwork.channel.statist.StatisticsUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.ncache.util.Escape;

public class CacheNetwork {
    private static final String TAG = "ANet.CacheNetwork";
    /**
     * Every constructor path assigns this, so the null branch in sendRequest is reached only if
     * the field is later cleared.
     */
    Network delegateNetwork = null;

    /**
     * Returns true for every host, including null.
     */
    public static boolean isSupportSpdy(String host) {
        return true;
    }

    public static void resetStat(String key) {
        NetworkStat.getNetworkStat().reset(key);
    }

    public CacheNetwork(Context context, NetworkType type) {
        if (type == null) {
            type = NetworkType.degrage;
        }
        switch (type) {
        case http:
            this.delegateNetwork = new HttpNetwork(context);
            break;
        case spdy:
            this.delegateNetwork = new ANetwork(context);
            break;
        case degrage:
            this.delegateNetwork = new DegradableNetwork(context);
            break;
        default:
            this.delegateNetwork = new DegradableNetwork(context);

        }
    }

    public CacheNetwork(Context context) {
        this(context, NetworkType.degrage);
    }

    public Response get(String url, Map<String, String> header, boolean redirect,
            boolean forceRefresh, int retryCount) {
        return sendRequest(url, header, null, redirect, forceRefresh, retryCount, "GET", null);
    }

    public Response gets(String url, Map<String, String> header, boolean redirect,
            boolean forceRefresh, int retryCount, ISslCallback callBack) {
        return sendRequest(url, header, null, redirect, forceRefresh, retryCount, "GET",
                callBack);
    }

    public Response post(String url, Map<String, String> header, byte[] data,
            boolean redirect, boolean forceRefresh) {
        // POST always retries 3 times; only the GET methods let the caller choose the count.
        return sendRequest(url, header, data, redirect, forceRefresh, 3, "POST", null);
    }

    public Response posts(String url, Map<String, String> header, byte[] data,
            boolean redirect, boolean forceRefresh, ISslCallback callBack) {
        return sendRequest(url, header, data, redirect, forceRefresh, 3, "POST",
                callBack);
    }

    private Response sendRequest(String url, Map<String, String> header, byte[] data,
            boolean redirect, boolean forceRefresh, int retryTime, String method,
            ISslCallback callBack) {
        Request request = buildRequest(url, header, data, redirect, retryTime,
                method, callBack);
        Response result;
        if (delegateNetwork != null) {
            Response response = delegateNetwork.syncSend(request, null);
            // The if has no braces, so it covers only the try/catch that reports the null; result
            // = response runs in both cases.
            if (response == null)
                try {
                    // Falls back to an empty host for a request whose URL was never set because
                    // parsing failed in buildRequest.
                    String host = request.getURL() == null ? "" : request
                            .getURL().getHost();
                    Map<String, String> args = StatisticsUtil.getArgsMap(
                            "Request returns null for url: " + url, null);
                    if (args != null) {
                        args.put("resultCode", String.valueOf(-251));
                        args.put("exceptionType", "rt");
                        args.put("host", host);
                        Statistics.commitNetworkException(args);
                    }
                } catch (Throwable e) {
                    TBSdkLog.e(TAG, "UT error.", e);
                }
            result = response;
        } else {
            TBSdkLog.e(TAG, "delegate network error");
            result = null;
        }
        return result;
    }

    private Request buildRequest(String url, Map<String, String> header, final byte[] data,
            boolean redirect, int retryTime, String method,
            ISslCallback callBack) {
        RequestImpl request = new RequestImpl();
        try {
            // The URL is decoded before parsing. A malformed result is only logged, and the
            // request is still built and sent without a URL.
            String decodedUrl = Escape.tryDecodeUrl(url);
            request.setUrL(new URL(decodedUrl));
        } catch (MalformedURLException e) {
            TBSdkLog.e(TAG, "url", e);
        }
        if (header != null) {
            ArrayList<Header> headers = new ArrayList<Header>();
            // Each map entry becomes one BasicHeader; the keys of a map are unique, so no header
            // name repeats.
            for (String key : header.keySet())
                headers.add(new BasicHeader(key, header.get(key)));
            request.setHeaders(headers);
        }
        if (data != null) {
            // Streams the body in chunks: each read copies the smaller of buffer.length and the
            // bytes remaining, starting at currentIndex. Example: a 10-byte body read with a
            // 4-byte buffer returns 4, 4, then 2; on the third call buffer.length 4 is greater
            // than leftLen 2, so isCompleted becomes true.
            IBodyHandler bodyHandler = new IBodyHandler() {
                boolean isCompleted = false;
                int currentIndex = 0;

                public int read(byte[] buffer) {
                    int len = 0;
                    if (buffer != null) {
                        int leftLen = data.length - this.currentIndex;
                        if (buffer.length > leftLen)
                            len = leftLen;
                        else
                            len = buffer.length;
                        System.arraycopy(data, this.currentIndex, buffer, 0, len);
                        this.currentIndex += len;
                        if (buffer.length > leftLen)
                            this.isCompleted = true;
                    } else {
                        // A null buffer ends the stream, and read returns 0.
                        TBSdkLog.e(CacheNetwork.TAG, "IBodyHandler read() callback param data is null ");
                        this.isCompleted = true;
                    }
                    return len;
                }

                public boolean isCompleted() {
                    return this.isCompleted;
                }
            };
            request.setBodyHandler(bodyHandler);
        }
        request.setFollowRedirects(redirect);
        request.setRetryTime(retryTime);
        request.setMethod(method);
        request.setSslCallback(callBack);
        return request;
    }

    public static enum NetworkType {
        http, spdy, degrage;
    }
}
