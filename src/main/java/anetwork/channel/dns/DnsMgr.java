package anetwork.channel.dns;

import java.net.URL;

/**
 * HTTP-DNS answers per host: an address to use instead of the system resolver and whether the
 * host takes SPDY. No HTTP-DNS service is set up in this build, so no host has an answer and
 * every host is taken to support SPDY.
 */
public class DnsMgr {

    public static class DnsInfo {
        public final String host;
        public final String ip;
        public final boolean supportSpdy;
        public final boolean supportSpdySsl;

        public DnsInfo(String host, String ip, boolean supportSpdy, boolean supportSpdySsl) {
            this.host = host;
            this.ip = ip;
            this.supportSpdy = supportSpdy;
            this.supportSpdySsl = supportSpdySsl;
        }
    }

    public static DnsInfo getDnsInfo(URL url) {
        return null;
    }

    public static boolean isSupportSpdyHost(DnsInfo dnsInfo) {
        return dnsInfo == null || dnsInfo.supportSpdy;
    }

    public static boolean isSupportSpdySslHost(DnsInfo dnsInfo) {
        return dnsInfo == null || dnsInfo.supportSpdySsl;
    }
}
