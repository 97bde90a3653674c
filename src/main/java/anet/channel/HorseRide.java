/*
 * Races the connection strategies of each host so that StrategyCenter can compare them. serialRide
 * reads the per-host race settings from StrategyCenter. Each host with mode "serial" or
 * "serialOnly", whose race interval has passed and whose race count is positive, goes to
 * rideForHost, which connects up to that many sessions built from the host's strategy list. Each
 * session is marked as a race session and gets a callback for auth success, auth failure and
 * connect failure. The callback turns the outcome into a HORSE_RIDE event with a success flag and
 * either a round-trip time or error fields, and hands it back to StrategyCenter.
 */
package anet.channel;

import android.content.Context;

import anet.channel.entity.ConnInfo;
import anet.channel.entity.ConnectedEvent;
import anet.channel.entity.Event;
import anet.channel.entity.EventCb;
import anet.channel.entity.EventType;
import anet.channel.entity.HorseRideEvent;
import anet.channel.session.AccsSession;
import anet.channel.session.HttpSession;
import anet.channel.session.StandardSpdySession;
import anet.channel.strategy.IConnStrategy;
import anet.channel.strategy.IHRStrategy;
import anet.channel.strategy.StrategyCenter;
import anet.channel.strategy.StrategyUtils;
import anet.channel.util.ALog;
import anet.channel.util.SessionSeq;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HorseRide {

    /**
     * 监听用户指定事件，用于赛马结果统计
     */
    private static final int HORSE_RIDE_EVENT_TYPE = EventType.AUTH_SUCC.getType() | EventType.AUTH_FAIL.getType()
        | EventType.CONNECT_FAIL.getType();

    /**
     * 顺序方式赛马，测试各个策略性能
     */
    public static void serialRide() {

        Map<String, IHRStrategy> hr = StrategyCenter.getInstance().getHRStrategyMap();
        if(hr == null || hr.isEmpty())
            return ;
        Set<Map.Entry<String,IHRStrategy>> entrySet = hr.entrySet();
        for(Map.Entry<String,IHRStrategy> e:entrySet){
            IHRStrategy value = e.getValue();
            //如果不是顺序方式竞争，则直接跳过
            String hrStrategy = value.getHRStrategy();
            if("serial".equals(hrStrategy) || "serialOnly".equals(hrStrategy)){
                // Hosts raced too recently are skipped: with an interval of 60000 and a last race
                // 30000 ms ago, the difference 30000 is not above the interval, so the host waits.
                if(System.currentTimeMillis() - value.getLastHRTime() <= value.getHRInterval())
                    continue;
                if(value.getHrNum() <= 0)
                    continue;
                if(ALog.isPrintLog(ALog.LEVEL_D)){
                    ALog.d("horse ride for this host", null, "host", e.getKey());
                }
                rideForHost(e.getKey(),value.getHrNum());
            }
        }
    }

    private static void rideForHost(String host,int hrNum){
        List<IConnStrategy> list = StrategyCenter.getInstance().getConnStrategyListByHost(host);
        if(list == null || list.isEmpty())
            return;
        // The list is shuffled only when it has more strategies than will be raced, so the raced
        // subset varies between runs; when every strategy fits, the list order is kept.
        if(list.size() > hrNum)
            Collections.shuffle(list);

        int runNum = 0;
        for(IConnStrategy cs:list){
            Session s = createSession(cs,host);
            if(s != null) {
                registerEvent(s);
                s.connect();
                // runNum counts only sessions newSession could build, so unsupported connection
                // types do not use up the count; with hrNum 2 and strategies HTTP, unknown, SPDY,
                // HTTPS, only HTTP and SPDY connect.
                if(++runNum >= hrNum)
                    break;
            }
        }
    }


    private static void registerEvent(Session session){
        // start is taken just before connect is called, so the fallback round-trip time covers
        // both connect and auth.
        final long start = System.currentTimeMillis();
        session.registerEventcb(HORSE_RIDE_EVENT_TYPE, new EventCb() {
            @Override
            public void onEvent(Session session, EventType eventType, Event event) {
                if(session == null || eventType == null)
                    return;

                HorseRideEvent e = new HorseRideEvent(EventType.HORSE_RIDE);
                if (ALog.isPrintLog(ALog.LEVEL_D)) {
                    ALog.d("horse ride evnet callback now !!!! ",session.mSeq, "ip", session.getIp(), "port",
                            session.getPort(), "conntype", session.getConnType(), "EventType", eventType,
                            "Event", event);
                }
                switch (eventType) {
                    case AUTH_SUCC:
                        e.success = true;
                        // A ConnectedEvent carries its own connect time, which is preferred over
                        // the elapsed time since start.
                        if(event instanceof ConnectedEvent){
                            //使用connect建链的rt
                            e.rt = ((ConnectedEvent) event).mConnectedTime;
                        }else {
                            //使用auth建链的rt
                            e.rt = System.currentTimeMillis() - start;
                        }
                        // Only a session that succeeded is closed here; sessions that failed are
                        // left as they are by this callback.
                        closeSession(session);
                        break;
                    case AUTH_FAIL:
                        setErrorMsg(e, event);
                       break;
                    case CONNECT_FAIL:
                        setErrorMsg(e, event);
                        break;
                    default:
                        // Any other event type ends the callback without reporting to
                        // StrategyCenter.
                        return ;
                }
                StrategyCenter.getInstance().applyConnEvent(session, EventType.HORSE_RIDE, e);
            }
        });
    }


    /**
     * Marks the race as failed; the error code and detail are copied only when an event was
     * delivered, otherwise they keep the values HorseRideEvent starts with.
     */
    private static void setErrorMsg(HorseRideEvent e,Event event){
        e.success = false;
        if(event != null){
            e.errorCode = event.errorCode;
            e.errorDetail = event.errorDetail;
        }

    }


    private  static Session createSession(IConnStrategy cs,String host){
        Session session = newSession(cs, host);
        if (session != null)
            session.setIsHorseRide(true);
        return session;
    }

    /**
     * A new session for the strategy, or null for connection types other than SPDY, the two ACCS
     * types, HTTP and HTTPS.
     */
    static Session newSession(IConnStrategy cs, String host) {
        Session session = null;
        Context context = GlobalAppRuntimeInfo.getContext();
        String appKey = GlobalAppRuntimeInfo.getAppKey();
        // The ConnInfo pairs a security key built from the host with a fresh sequence number and
        // the strategy being raced.
        ConnInfo ci = new ConnInfo(StrategyUtils.buildSecKey(host), SessionSeq.createSquenceNo(),cs);
        switch (cs.getConnType()){
            case SPDY:
                session = new StandardSpdySession(context, ci,cs.getConnType());
                break;
            case ACCS_1RTT:
            case ACCS_0RTT:
                session = new AccsSession(context, ci, appKey,null);
                break;
            case HTTP:
            case HTTPS:
                session = new HttpSession(context,ci);
                break;
            default:
                break;
        }
        return session;
    }

    private static void closeSession(Session session){
        // A race session that the pool lists as in use for its host, by sameSession, stays open;
        // one not listed, or a host with no list, is closed.
        List<Session> onUse = SessionPool.getInstance().getConnList(session.getHost());
        if(onUse != null){
            for(Session onUseSession:onUse){
                if(onUseSession.sameSession(session)){
                    return ;
                }
            }
        }
        session.close();
    }


}
