package anetwork.channel.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import anetwork.channel.Header;
import anetwork.channel.IBodyHandler;
import anetwork.channel.Request;
import anetwork.channel.degrade.util.DegradeHelper;
import anetwork.channel.dns.DnsMgr;
import anetwork.channel.entity.BasicHeader;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.ssl.ISslCallback;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request in the form the delegates take: the caller's Request with its body read out, a
 * sequence number, the start time and the network details at creation.
 */
public class ParcelableRequest implements Parcelable {
    private static final AtomicInteger seqCounter = new AtomicInteger(0);

    public long reqStartTime;
    private String url;
    private String method = "GET";
    private List<Header> headers = new ArrayList<Header>();
    private byte[] body;
    private boolean followRedirects = true;
    private int retryTime;
    private int bizId;
    private boolean cookieEnabled = true;
    private int connectTimeout;
    private int readTimeout;
    private String seqNo;
    private String proxyType;
    private String netType;
    private boolean isRequestDegrade;
    private transient DnsMgr.DnsInfo dnsInfo;
    private transient ISslCallback sslCallback;

    private ParcelableRequest() {
    }

    public ParcelableRequest(Request request) {
        reqStartTime = System.currentTimeMillis();
        seqNo = "ANet" + seqCounter.incrementAndGet();
        if (request == null) {
            return;
        }
        url = request.getURL() == null ? null : request.getURL().toString();
        if (request.getMethod() != null) {
            method = request.getMethod();
        }
        if (request.getHeaders() != null) {
            headers.addAll(request.getHeaders());
        }
        body = readBody(request.getBodyHandler());
        followRedirects = request.getFollowRedirects();
        retryTime = request.getRetryTime();
        bizId = request.getBizId();
        cookieEnabled = request.isCookieEnabled();
        connectTimeout = request.getConnectTimeout();
        readTimeout = request.getReadTimeout();
        sslCallback = request.getSslCallback();
        proxyType = NetworkStatusHelper.getProxyType();
        netType = NetworkStatusHelper.getStatus().getType();
    }

    private static byte[] readBody(IBodyHandler handler) {
        if (handler == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!handler.isCompleted()) {
            int n = handler.read(buffer);
            if (n <= 0) {
                break;
            }
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public URL getURL() {
        try {
            return url == null ? null : new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public String getMethod() {
        return method;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public boolean getFollowRedirects() {
        return followRedirects;
    }

    public int getRetryTime() {
        return retryTime;
    }

    public int getBizId() {
        return bizId;
    }

    public boolean isCookieEnabled() {
        return cookieEnabled;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public String getSeqNo() {
        return seqNo;
    }

    public String getProxyType() {
        return proxyType;
    }

    public String getNetType() {
        return netType;
    }

    public DnsMgr.DnsInfo getDnsInfo() {
        return dnsInfo;
    }

    public void setDnsInfo(DnsMgr.DnsInfo dnsInfo) {
        this.dnsInfo = dnsInfo;
    }

    public boolean getIsRequestDegrade() {
        return isRequestDegrade;
    }

    public void setIsRequestDegrade(boolean isRequestDegrade) {
        this.isRequestDegrade = isRequestDegrade;
    }

    /** Whether SPDY is switched off for this request's host. */
    public boolean getIsHostDegrade() {
        return DegradeHelper.isHostDegraded(getURL());
    }

    public ISslCallback getSslCallback() {
        return sslCallback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(reqStartTime);
        dest.writeString(url);
        dest.writeString(method);
        dest.writeInt(headers.size());
        for (Header h : headers) {
            dest.writeString(h.getName());
            dest.writeString(h.getValue());
        }
        dest.writeByteArray(body);
        dest.writeInt(followRedirects ? 1 : 0);
        dest.writeInt(retryTime);
        dest.writeInt(bizId);
        dest.writeInt(cookieEnabled ? 1 : 0);
        dest.writeInt(connectTimeout);
        dest.writeInt(readTimeout);
        dest.writeString(seqNo);
        dest.writeString(proxyType);
        dest.writeString(netType);
        dest.writeInt(isRequestDegrade ? 1 : 0);
    }

    public static final Creator<ParcelableRequest> CREATOR = new Creator<ParcelableRequest>() {
        @Override
        public ParcelableRequest createFromParcel(Parcel in) {
            ParcelableRequest r = new ParcelableRequest();
            r.reqStartTime = in.readLong();
            r.url = in.readString();
            r.method = in.readString();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                r.headers.add(new BasicHeader(in.readString(), in.readString()));
            }
            r.body = in.createByteArray();
            r.followRedirects = in.readInt() == 1;
            r.retryTime = in.readInt();
            r.bizId = in.readInt();
            r.cookieEnabled = in.readInt() == 1;
            r.connectTimeout = in.readInt();
            r.readTimeout = in.readInt();
            r.seqNo = in.readString();
            r.proxyType = in.readString();
            r.netType = in.readString();
            r.isRequestDegrade = in.readInt() == 1;
            return r;
        }

        @Override
        public ParcelableRequest[] newArray(int size) {
            return new ParcelableRequest[size];
        }
    };
}
