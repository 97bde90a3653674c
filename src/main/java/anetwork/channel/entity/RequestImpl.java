/*
 * Mutable holder for one request's settings behind the Request interface. Each getter returns the
 * field exactly as the setter stored it, with no checks or copies. The defaults are a GET with
 * redirects followed, cookies on, no retries and both timeouts 0.
 */
package anetwork.channel.entity;

import anetwork.channel.Header;
import anetwork.channel.IBodyHandler;
import anetwork.channel.Request;
import anetwork.channel.ssl.ISslCallback;

import java.net.URL;
import java.util.List;

public class RequestImpl implements Request {
    private URL url;
    private String method = "GET";
    /**
     * Null until set; the list is kept by reference, so later changes by the caller show through.
     */
    private List<Header> headers;
    private IBodyHandler bodyHandler;
    private boolean followRedirects = true;
    /**
     * Stored as given; no range is enforced, negatives included.
     */
    private int retryTime = 0;
    private int bizId = 0;
    private boolean cookieEnabled = true;
    /**
     * Both timeouts stay 0 until set and are passed on unvalidated.
     */
    private int connectTimeout = 0;
    private int readTimeout = 0;
    /**
     * Null unless the caller installs a callback.
     */
    private ISslCallback sslCallback;

    public RequestImpl() {
    }

    public RequestImpl(URL url) {
        this.url = url;
    }

    @Override
    public URL getURL() {
        return url;
    }

    /**
     * The no-argument constructor leaves the URL null until this is called.
     */
    public void setUrL(URL url) {
        this.url = url;
    }

    @Override
    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public List<Header> getHeaders() {
        return headers;
    }

    public void setHeaders(List<Header> headers) {
        this.headers = headers;
    }

    @Override
    public IBodyHandler getBodyHandler() {
        return bodyHandler;
    }

    public void setBodyHandler(IBodyHandler bodyHandler) {
        this.bodyHandler = bodyHandler;
    }

    @Override
    public boolean getFollowRedirects() {
        return followRedirects;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    @Override
    public int getRetryTime() {
        return retryTime;
    }

    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    @Override
    public int getBizId() {
        return bizId;
    }

    @Override
    public void setBizId(int bizId) {
        this.bizId = bizId;
    }

    @Override
    public boolean isCookieEnabled() {
        return cookieEnabled;
    }

    @Override
    public void setCookieEnabled(boolean enabled) {
        this.cookieEnabled = enabled;
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    @Override
    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    public ISslCallback getSslCallback() {
        return sslCallback;
    }

    public void setSslCallback(ISslCallback sslCallback) {
        this.sslCallback = sslCallback;
    }
}
