package anetwork.channel;

import anetwork.channel.ssl.ISslCallback;

import java.net.URL;
import java.util.List;

/**
 * A request as the caller builds it; the Network wrappers turn it into a ParcelableRequest.
 */
public interface Request {
    URL getURL();

    String getMethod();

    List<Header> getHeaders();

    IBodyHandler getBodyHandler();

    boolean getFollowRedirects();

    int getRetryTime();

    int getBizId();

    void setBizId(int bizId);

    boolean isCookieEnabled();

    void setCookieEnabled(boolean enabled);

    int getConnectTimeout();

    int getReadTimeout();

    ISslCallback getSslCallback();
}
