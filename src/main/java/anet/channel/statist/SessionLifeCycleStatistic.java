/*
 * Tracks the connection attempts for one host, keeping one OneLink per Session that was added.
 * Each link's msg grows with lifecycle events and the time elapsed since the link began. commit
 * logs and reports the counters, the strategy outcome and every link as one string through
 * UTAdapter, then resets the object for reuse. commitOnePolicy separately reports one policy
 * attempt's cost time and retry count to AppMonitor and UTAdapterUtil. Its finally block and its
 * early return both restore startPolicyTime to 0 and policyRetryTimes to 1.
 */
package anet.channel.statist;

import anet.channel.Session;
import anet.channel.entity.ConnType;
import anet.channel.entity.EventType;
import anet.channel.strategy.IConnStrategy;
import anet.channel.util.ALog;

import com.alibaba.mtl.appmonitor.AppMonitor;
import com.taobao.accs.ut.UTAdapter;
import com.taobao.accs.ut.UTAdapterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionLifeCycleStatistic {

    /**
     * reset does not clear rawStrategys, so it carries over into the next commit.
     */
    public List<IConnStrategy> rawStrategys;

    public String seq;
    public String host;
    public long cacheCount;
    public long waitCount;      // 连接等待结果次数
    public long waitAndSuccessCount;
    public long liveTime;   // session 存活周期

    public ArrayList<OneLink> links = new ArrayList<>();
    public String emsg = "";   //错误原因

    public boolean strategySuccess = false;  // Session是否建成功
    public long strategyRetryTimes = 0;

    public SessionLifeCycleStatistic(String host) {
        this.host = host;
    }

    /**
     * Holds one connection attempt: its session, its endpoint and type, and a trail of events in
     * msg.
     */
    class OneLink {

        public String ip;
        public int port;
        public ConnType type;
        public String msg = "";
        public Session session;
        /**
         * Set only in addOneLink, so every gap in msg is measured from the moment the link
         * started.
         */
        public long lastEventTime;

        public OneLink(Session session) {
            this.session = session;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("link").append("=").append("{");
            sb.append("ip=" + ip).append(",");
            sb.append("port=" + port).append(",");
            sb.append("type=" + type).append(",");
            sb.append("msg=" + msg);
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Appends a link with msg "START" and the current time; later onEvent calls find the link by
     * session identity.
     */
    public void addOneLink(Session session) {
        OneLink link = new OneLink(session);
        link.ip = session.getIp();
        link.port = session.getPort();
        link.type = session.getConnType();
        link.msg = "START";
        link.lastEventTime = System.currentTimeMillis();
        this.links.add(link);
    }

    public void onEvent(Session session, EventType eventType) {

        // Ping and data send/receive events are not added to the trail.
        if (eventType == EventType.PING_SEND || //
                eventType == EventType.PIND_RECEIVE ||   //
                eventType == EventType.DATA_SEND || //
                eventType == EventType.DATA_RECEIVE) {
            return;
        }

        OneLink link = getLink(session);
        if (link != null) {
            // For example, a link started at time T that gets an event at T+120 ms has "-120-" and
            // the event name appended to msg. Events for a session with no link are dropped.
            long gap = System.currentTimeMillis() - link.lastEventTime;
            link.msg = link.msg + "-" + gap + "-" + eventType;
        }
    }

    /**
     * Matches sessions by reference identity and returns the first link found, or null when the
     * session was never added.
     */
    private OneLink getLink(Session session) {

        OneLink link = null;

        synchronized (links) {
            for (int i = 0; i < links.size(); ++i) {
                if (links.get(i).session == session) {
                    link = links.get(i);
                    break;
                }
            }
        }

        return link;
    }

    /**
     * Clears the per-attempt state but keeps host and rawStrategys, so the same object can record
     * the next round of attempts.
     */
    private void reset() {
        seq = "";
        links.clear();

        cacheCount = 0;
        waitCount = 0;
        waitAndSuccessCount = 0;
        liveTime = 0;

        links.clear();

        emsg = "";

        strategySuccess = false;
        strategyRetryTimes = 0;

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("seq").append("=").append(seq).append(",");
        sb.append("host").append("=").append(host).append(",");
        sb.append("cacheCount").append("=").append(cacheCount + "").append(",");
        sb.append("waitCount").append("=").append(waitCount + "").append(",");
        sb.append("waitAndSuccess").append("=").append(waitAndSuccessCount).append(",");
        sb.append("liveTime").append("=").append(liveTime).append(",");
        sb.append("emsg").append("=").append(emsg).append(",");
        sb.append("rawStrategys").append("=").append(rawStrategys).append(",");
        sb.append("strategySuccess").append("=").append(strategySuccess).append(",");
        sb.append("strategyRetryTimes").append("=").append(strategyRetryTimes).append(",");
        sb.append("links").append("=").append(links);
        return sb.toString();
    }

    private static final String TAG = "SessionRequestStatist";

    public void commit() {

        try {

            if (ALog.isPrintLog(ALog.LEVEL_D)) {
                ALog.d("", null, TAG, this);
            }

            // Reports the host, whether a strategy succeeded, and the full toString summary.
            UTAdapter.commit("AWCN_CONNECTS", 66001, "1.1.2", host, strategySuccess, toString());

            // reset runs only when the commit does not throw; after an exception the collected
            // state is left in place.
            reset();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void commitOnePolicy(String page, String host, boolean parallel, int requestResult) {

        // Result codes -2613 and -2601 are not reported; only the policy timing and retry count
        // are reset.
        if (requestResult == -2613 || requestResult == -2601) {
            startPolicyTime = 0;
            policyRetryTimes = 1;
            return;

        }

        try {

            long costTime = 0;
            // costTime stays 0 when startPolicyTime was never set.
            if (startPolicyTime > 0) {
                costTime = System.currentTimeMillis() - startPolicyTime;
            }

            Map<String, String> args = new HashMap<>();
            args.put("costTime", String.valueOf(costTime));
            args.put("parallel", String.valueOf(parallel));
            args.put("retryTimes", String.valueOf(policyRetryTimes));

            // The AWCN_CONNECT_FAIL page reports an alarm failure carrying the result code. Any
            // other page reports success keyed by the host with the retry count appended, for
            // example "a.com" with 2 retries gives "a.com2".
            if (AWCN_CONNECT_FAIL.equals(page)) {
                //XXNetworkPrefer:Fail(模块)|policy(子模块)|req(请求的host)|结果;
                AppMonitor.Alarm.commitFail("networkPrefer", "policy", host, String.valueOf(requestResult), null);
            } else {
                //XXNetworkPrefer:Success(模块)|policy(子模块)|host加重试次数
                AppMonitor.Alarm.commitSuccess("networkPrefer", "policy", host + policyRetryTimes);
            }

            UTAdapterUtil.commit(page, 66001, "1.1.2", host, null, args);
            if (ALog.isPrintLog(ALog.LEVEL_D)) {
                ALog.d("commitOnePolicy" + page + args.toString(), seq, "host", host);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on exception alike, so every reported attempt starts the next
            // one from a clean state.
            startPolicyTime = 0;
            policyRetryTimes = 1;
        }
    }

    private static final String AWCN_CONNECT_FAIL = "AWCN_CONNECT_FAIL";

    public static String NO_NET_EXCPTION = "NO_NET";
    public static String NO_STRATEGY_EXCPTION = "NO_STRATEGY";
    public static String TIMEOUT_EXCPTION = "TIMEOUT";
    public static String CONN_FAILED_EXCPTION = "CONN_FAILED";

    /**
     * Zero means no start time was recorded; the retry count starts at 1 for each attempt.
     */
    public long startPolicyTime = 0;
    public long policyRetryTimes = 1;
}
