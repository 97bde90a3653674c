package anetwork.channel.anet;

import org.android.spdy.SpdySession;
import org.android.spdy.SuperviseConnectInfo;

/**
 * One session event as ASessionCallbackDispatcher passes it to the streams.
 */
public class ASessionCallbackParam {
    /**
     * Which fields matter depends on methodId: data for a connect, error for a failure, as
     * ACallback reads them.
     */
    public enum MethodID {
        SPDYPINGRECVCALLBACK, SPDYSESSIONCONNECTCB, SPDYSESSIONFAILEDERROR
    }

    public SpdySession session;
    public long unique_id;
    public Object sessionUserData;
    public SuperviseConnectInfo data;
    public int error;
    public MethodID methodId;
}
