/*
 * Runs one HTTP/1.1 exchange and records the statistics at each step. The IP URL is preferred,
 * then TLS setup, headers, cookies and an optional fixed-length body are applied before
 * connecting. It reads the status and headers, stores cookies, and either takes a redirect or
 * streams the body in 8 KB chunks. Each chunk goes to the repeater while the full body builds up
 * in result.out. The connection is always disconnected in finally. A further call works from the
 * Result flags and from what this call changed in config: the redirect URL and the IP-request
 * switch.
 */
package anetwork.channel.http;

import anetwork.channel.Header;
import anetwork.channel.anet.ResponseHelper;
import anetwork.channel.bytes.ByteArray;
import anetwork.channel.entity.Repeater;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.entity.Result;
import anetwork.channel.ssl.ANetX509TrustManager;
import anetwork.channel.statist.Statistics;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import mtopsdk.common.util.TBSdkLog;

/**
 * One HTTP/1.1 exchange of a request. The status, headers and body go to the repeater (a redirect
 * that will be followed is not passed on); the Result says whether to redirect or retry.
 * Failures give -13 (timeout), -11 (no connection) or -9 (broken exchange).
 */
public class ConnectionHelper {
    private static final String TAG = "ANet.ConnectionHelper";

    public static final int ERROR_BROKEN = -9;
    public static final int ERROR_CONNECT = -11;
    public static final int ERROR_TIMEOUT = -13;

    public static Result connect(RequestConfig config, Repeater repeater, Statistics statistcs) {
        Result result = new Result();
        // The HTTP-DNS address URL wins over the original. If both are null the call returns -11
        // at once, with no retry flag and no statistics.
        URL url = config.getIpUrl() != null ? config.getIpUrl() : config.getOrigUrl();
        String seqNo = statistcs.getSeqNo();
        if (url == null) {
            result.httpCode = ERROR_CONNECT;
            return result;
        }
        // onStarted is counted only on the first attempt, when no retry or redirect has happened
        // yet.
        if (config.getCurrentRetryTimes() == 0 && config.getCurrentRedirectTimes() == 0) {
            statistcs.onStarted();
        }
        HttpURLConnection conn = null;
        boolean connected = false;
        try {
            conn = (HttpURLConnection) url.openConnection();
            if (conn instanceof HttpsURLConnection) {
                // Each HTTPS connection gets a new TLS context whose only trust manager is
                // ANetX509TrustManager.
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new TrustManager[]{new ANetX509TrustManager()}, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
            }
            conn.setConnectTimeout(config.getConnectTimeout());
            conn.setReadTimeout(config.getReadTimeout());
            // Redirects are handled here, so Location resolves against the original URL and the
            // config's redirect limit applies.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(config.getMethod());
            List<Header> headers = config.getHeaders();
            if (headers != null) {
                for (Header h : headers) {
                    // setRequestProperty overwrites, so with a repeated header name only the last
                    // value is sent.
                    conn.setRequestProperty(h.getName(), h.getValue());
                }
            }
            if (config.isCookieEnabled()) {
                // Cookies are looked up by the original URL even when connecting to an IP URL. A
                // stored cookie replaces any Cookie header set above.
                String cookie = CookieManager.getInstance().getCookie(config.getOrigUrl().toString());
                if (cookie != null) {
                    conn.setRequestProperty("Cookie", cookie);
                }
            }
            byte[] body = config.getRequestBody();
            // A GET never sends a body, and neither does an empty or null one; a POST with 10
            // bytes sends exactly those 10.
            boolean hasBody = body != null && body.length > 0 && !"GET".equalsIgnoreCase(config.getMethod());
            if (hasBody) {
                conn.setDoOutput(true);
                // Fixed-length mode sets Content-Length to the body size, so exactly that many
                // bytes must be written.
                conn.setFixedLengthStreamingMode(body.length);
            }
            if (statistcs.isNeedTrace()) {
                statistcs.onTraceRequest(conn, config);
                statistcs.onTraceRequestBody(body);
            }
            statistcs.onDnsed();
            conn.connect();
            // Whether connect succeeded decides, in the catches, between -9 and -11 and between
            // socket and connect timeout.
            connected = true;
            statistcs.onConnected();
            if (hasBody) {
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
                statistcs.onPosted();
            }

            int code = conn.getResponseCode();
            Map<String, List<String>> responseHeaders = new LinkedHashMap<String, List<String>>();
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                // HttpURLConnection files the status line under a null key; it is left out of the
                // headers passed on.
                if (e.getKey() != null) {
                    responseHeaders.put(e.getKey(), e.getValue());
                }
            }
            result.httpCode = code;
            result.header = responseHeaders;
            statistcs.onResponseCode(code, responseHeaders);
            if (config.isCookieEnabled()) {
                ResponseHelper.storeCookies(config.getOrigUrl().toString(), responseHeaders, seqNo);
            }

            // Same rule as the SPDY path: any 3xx except 304 is followed, when the config allows
            // it and a Location header is present.
            if (code >= 300 && code < 400 && code != HttpURLConnection.HTTP_NOT_MODIFIED && config.getFollowRedirects() && config.isAllowRedirect()) {
                String location = conn.getHeaderField("Location");
                if (location != null) {
                    config.setRedirectUrl(new URL(config.getOrigUrl(), location));
                    result.needRedirect = true;
                    // The finally block still disconnects; result.out stays null, and the listener
                    // hears nothing of this exchange.
                    return result;
                }
            }

            if (statistcs.isNeedTrace()) {
                statistcs.onTraceResponse(code, responseHeaders);
            }
            repeater.onResponseCode(code, responseHeaders);

            // Status 400 and above reads the error stream, which may be null; the body is then
            // empty.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream traceStream = statistcs.createResponseTraceStream();
            // HttpURLConnection gives -1 when the length is unknown, unlike the SPDY path, which
            // passes 0.
            int total = conn.getContentLength();
            int index = 0;
            if (in != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (index == 0) {
                        statistcs.onDataFirstReceived();
                    }
                    index++;
                    out.write(buf, 0, n);
                    statistcs.traceResponseData(traceStream, buf, n);
                    // buf is reused on the next read, and the repeater may deliver later on its
                    // handler, so each chunk gets its own copy.
                    byte[] chunk = new byte[n];
                    System.arraycopy(buf, 0, chunk, 0, n);
                    repeater.onDataReceiveSize(index, total, new ByteArray(chunk, n));
                }
                in.close();
            }
            // If no stream was available the body is an empty array, not null.
            result.out = out.toByteArray();
            statistcs.onDataFinished(result.out.length);
            statistcs.concludeTraceResponse(traceStream);
        } catch (SocketTimeoutException e) {
            TBSdkLog.w(TAG, seqNo, "[connect] timeout " + url, e);
            if (connected) {
                statistcs.onSocketTimeout(url);
            } else {
                statistcs.onConnectTimeout(url);
            }
            fail(result, ERROR_TIMEOUT, config);
        } catch (IOException e) {
            TBSdkLog.w(TAG, seqNo, "[connect] failed " + url, e);
            // After a successful connect an I/O failure gives -9; before it, -11.
            int code = connected ? ERROR_BROKEN : ERROR_CONNECT;
            statistcs.onException(code, e.toString(), e);
            fail(result, code, config);
        } catch (Exception e) {
            TBSdkLog.w(TAG, seqNo, "[connect] error " + url, e);
            // Anything else, such as TLS setup errors before connecting, is also counted as -9.
            statistcs.onException(ERROR_BROKEN, e.toString(), e);
            fail(result, ERROR_BROKEN, config);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Runs on every path after the URL check, including the early redirect return.
            statistcs.onDisconnected();
        }
        return result;
    }

    /**
     * A failed exchange is retried; one that went to an HTTP-DNS address is first retried by
     * host name.
     */
    private static void fail(Result result, int code, RequestConfig config) {
        result.httpCode = code;
        result.needRetry = true;
        // Retry is set for every failure code. Example: a timeout on an IP URL gives -13, turns IP
        // requests off, and sets forceRetry.
        if (config.getIpUrl() != null) {
            config.setIpRequest(false);
            result.forceRetry = true;
        }
    }
}
