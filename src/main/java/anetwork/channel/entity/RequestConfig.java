package anetwork.channel.entity;

import anet.channel.entity.ConnType;
import anet.channel.strategy.IConnStrategy;

import anetwork.channel.Header;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.anet.AsyncResult;
import anetwork.channel.dns.DnsMgr;
import anetwork.channel.ssl.SslCertcbImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import mtopsdk.xstate.XState;

/**
 * The settings of one request for one protocol, with its retry and redirect counters and the URL
 * it currently goes to (a redirect replaces it).
 */
public class RequestConfig {
    public static final int PROTOCOL_HTTP_1_1 = 0;
    public static final int PROTOCOL_SPDY = 1;
    public static final int PROTOCOL_ACCS = 2;

    public static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    public static final int DEFAULT_READ_TIMEOUT = 10000;
    public static final int MAX_REDIRECT_TIMES = 10;

    private final ParcelableRequest request;
    private final int protocol;
    private URL origUrl;
    private boolean ipRequest = true;
    private int currentRetryTimes = 0;
    private int currentRedirectTimes = 0;

    public RequestConfig(ParcelableRequest request, int protocol) {
        this.request = request;
        this.protocol = protocol;
        // Starts as the request's URL; redirects replace it, and host, port and TLS all follow it.
        this.origUrl = request == null ? null : request.getURL();
    }

    public ParcelableRequest getRequest() {
        return request;
    }

    public String getSeqNo() {
        return request == null ? null : request.getSeqNo();
    }

    public URL getOrigUrl() {
        return origUrl;
    }

    /** Points the request at a redirect's target. */
    public void setRedirectUrl(URL url) {
        this.origUrl = url;
    }

    /**
     * The URL with the host replaced by its HTTP-DNS address and the protocol's port, or null
     * when there is none, IP requests are off or a redirect went to another host.
     */
    public URL getIpUrl() {
        DnsMgr.DnsInfo dnsInfo = getDnsInfo();
        // The DNS answer belongs to the request, so it is not used once a redirect leaves its
        // host.
        if (!ipRequest || dnsInfo == null || dnsInfo.ip == null || origUrl == null
                || !origUrl.getHost().equals(dnsInfo.host)) {
            return null;
        }
        int port = protocol == PROTOCOL_HTTP_1_1 ? dnsInfo.httpPort : dnsInfo.spdyPort;
        try {
            return new URL(origUrl.getProtocol(), dnsInfo.ip, port > 0 ? port : origUrl.getPort(), origUrl.getFile());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public void setIpRequest(boolean ipRequest) {
        this.ipRequest = ipRequest;
    }

    public String getHost() {
        return origUrl == null ? null : origUrl.getHost();
    }

    public String getHostIp() {
        DnsMgr.DnsInfo dnsInfo = getDnsInfo();
        return dnsInfo == null ? null : dnsInfo.ip;
    }

    public String getPort() {
        if (origUrl == null) {
            return null;
        }
        return String.valueOf(origUrl.getPort() < 0 ? origUrl.getDefaultPort() : origUrl.getPort());
    }

    public boolean isSsl() {
        return origUrl != null && "https".equalsIgnoreCase(origUrl.getProtocol());
    }

    public DnsMgr.DnsInfo getDnsInfo() {
        return request == null ? null : request.getDnsInfo();
    }

    public ConnTypeEnum getConnType() {
        return protocol == PROTOCOL_HTTP_1_1 ? ConnTypeEnum.HTTP : ConnTypeEnum.SPDY;
    }

    public String getProtocolType() {
        return protocol == PROTOCOL_HTTP_1_1 ? "http" : protocol == PROTOCOL_ACCS ? "accs" : "spdy";
    }

    public String getMethod() {
        return request == null ? "GET" : request.getMethod();
    }

    public List<Header> getHeaders() {
        return request == null ? null : request.getHeaders();
    }

    public String getUserAgent() {
        List<Header> headers = getHeaders();
        if (headers != null) {
            for (Header h : headers) {
                // The first User-Agent header wins, matched in any case.
                if ("User-Agent".equalsIgnoreCase(h.getName())) {
                    return h.getValue();
                }
            }
        }
        return null;
    }

    public byte[] getRequestBody() {
        return request == null ? null : request.getBody();
    }

    public long getPostSize() {
        byte[] body = getRequestBody();
        return body == null ? 0 : body.length;
    }

    public int getConnectTimeout() {
        int t = request == null ? 0 : request.getConnectTimeout();
        // Zero or negative falls back to 10000.
        return t > 0 ? t : DEFAULT_CONNECT_TIMEOUT;
    }

    public int getReadTimeout() {
        int t = request == null ? 0 : request.getReadTimeout();
        return t > 0 ? t : DEFAULT_READ_TIMEOUT;
    }

    public int getBizId() {
        return request == null ? 0 : request.getBizId();
    }

    public boolean isCookieEnabled() {
        // With no request, cookies are on and redirects are followed.
        return request == null || request.isCookieEnabled();
    }

    /** 1 when the app is in the background, else 0. */
    public int getBackground() {
        return XState.isAppBackground() ? 1 : 0;
    }

    public boolean getFollowRedirects() {
        return request == null || request.getFollowRedirects();
    }

    public boolean isAllowRedirect() {
        // The limit holds only if increaseRedirectTime is called for each redirect.
        return currentRedirectTimes < MAX_REDIRECT_TIMES;
    }

    public boolean isAllowRetry() {
        // A retryTime of 2 allows two retries: counts 0 and 1 pass, 2 stops. No request means no
        // retries.
        return request != null && currentRetryTimes < request.getRetryTime();
    }

    public void increaseRetryTime() {
        currentRetryTimes++;
    }

    public void increaseRedirectTime() {
        currentRedirectTimes++;
    }

    public int getCurrentRetryTimes() {
        return currentRetryTimes;
    }

    public int getCurrentRedirectTimes() {
        return currentRedirectTimes;
    }

    /** The certificate callbacks the SPDY engine uses for this request. */
    public SslCertcbImpl getSslContext(AsyncResult result) {
        return new SslCertcbImpl(request == null ? null : request.getSslCallback(), null);
    }

    /** How the engine reaches the host: its address, port and connection type. */
    public IConnStrategy getConnStrategy() {
        return new IConnStrategy() {
            @Override
            public String getIp() {
                String ip = getHostIp();
                // Falls back to the host name when there is no DNS address.
                return ip == null ? getHost() : ip;
            }

            @Override
            public int getPort() {
                // Uses the URL's port (or its scheme default), not the port from DNS.
                return Integer.parseInt(RequestConfig.this.getPort());
            }

            @Override
            public ConnType getConnType() {
                if (protocol == PROTOCOL_HTTP_1_1) {
                    // HTTP/1.1 picks HTTPS by scheme; ACCS always uses ACCS_0RTT.
                    return isSsl() ? ConnType.HTTPS : ConnType.HTTP;
                }
                return protocol == PROTOCOL_ACCS ? ConnType.ACCS_0RTT : ConnType.SPDY;
            }
        };
    }
}
