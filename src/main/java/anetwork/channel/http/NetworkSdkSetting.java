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

    public static synchronized void init(Context c) {
        if (context != null || c == null) {
            return;
        }
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        if (GlobalAppRuntimeInfo.getContext() == null) {
            GlobalAppRuntimeInfo.setContext(context);
        }
        NetworkStatusHelper.startListener(context);
        DegradeHelper.init();
        Monitor.init(context);
        Monitor.start();
        try {
            trafficStatistics = new TrafficStatistics(context);
        } catch (Exception e) {
            TBSdkLog.w(TAG, "[init] traffic statistics not started", e);
        }
    }

    /** The SDK's own HTTP proxy for mobile networks; none unless set up. */
    static HttpProxy getHttpProxy() {
        return httpProxy;
    }
}
