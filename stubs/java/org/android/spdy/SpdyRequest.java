/* Stand-in for the native tnet SPDY engine (org.android.spdy): a small replacement that carries each stream over plain HTTP/1.1. */
package org.android.spdy;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class SpdyRequest {
    private final URL url;
    private final String method;
    private final RequestPriority priority;
    private final int readTimeout;
    private final int connectTimeout;
    private String domain;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public SpdyRequest(URL url, String method, RequestPriority priority, int readTimeout, int connectTimeout) {
        this.url = url;
        this.method = method;
        this.priority = priority;
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void addHeaders(Map<String, String> map) {
        if (map != null) {
            headers.putAll(map);
        }
    }

    public URL getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getDomain() {
        return domain;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /** The key of the session that carries this request: host and port of its URL. */
    String getAuthority() {
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        return url.getProtocol() + "://" + url.getHost() + ":" + port;
    }
}
