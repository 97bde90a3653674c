package anetwork.channel.http;

import android.content.Context;

import anet.channel.GlobalAppRuntimeInfo;

import anetwork.channel.degrade.util.DegradeHelper;
import anetwork.channel.monitor.Monitor;
import anetwork.channel.traffic.TrafficStatistics;

import mtopsdk.common.util.TBSdkLog;

/**
 * Starts the network SDK once per process: keeps the application context and starts the
 * network-status listener, the degrade memory, the monitor and the traffic accounting.
 */
public class NetworkSdkSetting {
    private static final String TAG = "ANet.NetworkSdkSetting";

    public static Context context;
    public static TrafficStatistics trafficStatistics;
    private static HttpProxy httpProxy;

    /**
     * Runs once per application context; a new one (a new app instance) moves the status
     * listener and the traffic accounting over to it.
     */
    public static synchronized void init(Context c) {
        if (c == null) {
            return;
        }
        // Keeps the application context so no Activity is held. Falls back to c when it has none.
        Context app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        // The same app context again means nothing to do, so repeated calls are cheap.
        if (app == context) {
            return;
        }
        Context old = context;
        context = app;
        GlobalAppRuntimeInfo.setContext(app);
        // The old listener is removed before the new one starts, so status changes are not
        // received twice.
        if (old != null) {
            try {
                new NetworkStatusHelper().stopListener(old);
            } catch (Exception e) {
                TBSdkLog.w(TAG, "[init] old listener not removed", e);
            }
        }
        NetworkStatusHelper.startListener(app);
        // Degrade memory and the monitor start only on the first init. Later contexts reuse them.
        if (old == null) {
            DegradeHelper.init();
            Monitor.init(app);
            Monitor.start();
        }
        // If this fails, the previous instance (or null) stays in trafficStatistics.
        try {
            trafficStatistics = new TrafficStatistics(app);
        } catch (Exception e) {
            TBSdkLog.w(TAG, "[init] traffic statistics not started", e);
        }
    }

    /** The SDK's own HTTP proxy for mobile networks; none unless set up. */
    static HttpProxy getHttpProxy() {
        return httpProxy;
    }
}
