/*
 * Walks the host's strategy list once, in list order, filling one DnsInfo. The two isSupport
 * checks only read that object and answer yes for null.
 */
package anetwork.channel.dns;

import anet.channel.entity.ConnType;
import anet.channel.strategy.IConnStrategy;
import anet.channel.strategy.StrategyCenter;

import java.net.URL;
import java.util.List;

import mtopsdk.common.util.TBSdkLog;

/**
 * HTTP-DNS answers for a host, taken from the connection strategies StrategyCenter holds: the
 * address to use, the SPDY and HTTP ports, and whether the host takes SPDY (plain or over TLS).
 * A host with no strategies has no answer and is taken to support SPDY.
 */
public class DnsMgr {
    private static final String TAG = "ANet.DnsMgr";

    public static class DnsInfo {
        public String host;
        public String ip;
        /**
         * -1 means no strategy of that kind supplied a port.
         */
        public int spdyPort = -1;
        public int httpPort = -1;
        public boolean supportSpdy;
        public boolean supportSpdySsl;

        @Override
        public String toString() {
            return "DnsInfo [host=" + host + ", ip=" + ip + ", spdyPort=" + spdyPort + ", httpPort=" + httpPort + "]";
        }
    }

    public static DnsInfo getDnsInfo(URL url) {
        if (url == null) {
            return null;
        }
        List<IConnStrategy> strategies;
        try {
            strategies = StrategyCenter.getInstance().getConnStrategyListByHost(url.getHost());
        } catch (Throwable e) {
            // A failed lookup is logged and treated like a host with no strategies, so callers get
            // null.
            TBSdkLog.w(TAG, "[getDnsInfo] no strategies for " + url.getHost(), e);
            return null;
        }
        if (strategies == null || strategies.isEmpty()) {
            return null;
        }
        DnsInfo info = new DnsInfo();
        info.host = url.getHost();
        for (IConnStrategy s : strategies) {
            // The address comes from the first strategy in the list, whatever its connection type.
            if (info.ip == null) {
                info.ip = s.getIp();
            }
            ConnType type = s.getConnType();
            if (type == ConnType.SPDY) {
                info.supportSpdy = true;
                // The first SPDY port wins. Example: SPDY:443, SPDY:80, HTTP:80 gives spdyPort 443
                // and httpPort 80.
                if (info.spdyPort < 0) {
                    info.spdyPort = s.getPort();
                }
            } else if (type == ConnType.ACCS_0RTT || type == ConnType.ACCS_1RTT) {
                // Either ACCS type marks TLS SPDY support but records no port.
                info.supportSpdySsl = true;
            } else if (type == ConnType.HTTP && info.httpPort < 0) {
                info.httpPort = s.getPort();
            }
        }
        return info;
    }

    public static boolean isSupportSpdyHost(DnsInfo dnsInfo) {
        // This checks only the flag, so a true answer can come with spdyPort still -1.
        return dnsInfo == null || dnsInfo.supportSpdy;
    }

    public static boolean isSupportSpdySslHost(DnsInfo dnsInfo) {
        return dnsInfo == null || dnsInfo.supportSpdySsl;
    }
}
