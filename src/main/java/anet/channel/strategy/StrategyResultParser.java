/*
 * Turns the dispatch server's JSON into HttpDnsResponse, DnsInfo and Aisles objects, one DnsInfo
 * per element of "dns", in order. "dns", each "host", and each aisle's port and protocol are
 * required, and a missing one makes parse throw JSONException. Every other field falls back to an
 * empty array, null or 0.
 */
package anet.channel.strategy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the dispatch server's answer: for each host its IPs, the ports and protocols (aisles) to
 * try on them, and how to race them.
 * <pre>{"dns":[{"host":"h","ips":["1.2.3.4"],"aisles":[{"port":80,"protocol":"http"}],
 *   "safeAisles":"443","hrStrategy":"serial","hrIntervalTime":60000,"hrNum":2}]}</pre>
 */
public class StrategyResultParser {

    public static HttpDnsResponse parse(JSONObject json) throws JSONException {
        HttpDnsResponse response = new HttpDnsResponse();
        // Throws when "dns" is absent or is not an array.
        JSONArray dns = json.getJSONArray("dns");
        response.dnsInfo = new DnsInfo[dns.length()];
        for (int i = 0; i < dns.length(); i++) {
            JSONObject o = dns.getJSONObject(i);
            DnsInfo info = new DnsInfo();
            info.host = o.getString("host");
            JSONArray ips = o.optJSONArray("ips");
            // A missing "ips" gives an empty array, not null, so update's loops simply run zero
            // times.
            info.ips = new String[ips == null ? 0 : ips.length()];
            for (int j = 0; j < info.ips.length; j++) {
                info.ips[j] = ips.getString(j);
            }
            JSONArray aisles = o.optJSONArray("aisles");
            // A missing "aisles" likewise gives an empty array.
            info.aisleses = new Aisles[aisles == null ? 0 : aisles.length()];
            for (int j = 0; j < info.aisleses.length; j++) {
                JSONObject a = aisles.getJSONObject(j);
                // The port is not range-checked here; createIpStrategy drops ports of 0 or below.
                info.aisleses[j] = new Aisles(a.getInt("port"), a.getString("protocol"));
            }
            info.safeAisles = o.optString("safeAisles", null);
            // A null here means update stores no race settings for the host.
            info.hrStrategy = o.optString("hrStrategy", null);
            // Both fall back to 0 when absent.
            info.hrIntervalTime = o.optLong("hrIntervalTime", 0);
            info.hrNum = o.optInt("hrNum", 0);
            response.dnsInfo[i] = info;
        }
        return response;
    }

    public static class HttpDnsResponse {
        public DnsInfo[] dnsInfo;
    }

    public static class DnsInfo {
        public String host;
        public String[] ips;
        public Aisles[] aisleses;
        public String safeAisles;
        public String hrStrategy;
        public long hrIntervalTime;
        public int hrNum;
    }

    /**
     * A port and the protocol spoken on it ("http", "https", "spdy", "accs_0rtt", "accs_1rtt").
     */
    public static class Aisles {
        public final int port;
        public final String protocol;

        public Aisles(int port, String protocol) {
            this.port = port;
            this.protocol = protocol;
        }
    }
}
