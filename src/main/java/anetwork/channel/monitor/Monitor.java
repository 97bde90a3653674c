/*
 * Each method forwards to the singleton from MonitorDelegate.getInstance(), except
 * getNetworkQuality, which calls a static MonitorDelegate method, so callers never hold the
 * delegate. NetworkSdkSetting.init calls init and then start, and only for the first application
 * context it sees.
 */
package anetwork.channel.monitor;

import android.content.Context;

import anetwork.channel.entity.ConnTypeEnum;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.monitor.speed.NetworkSpeed;
import anetwork.channel.statist.StatisticData;

import java.util.Map;

/**
 * Static front of MonitorDelegate: network-status and quality listeners, the speed meter and the
 * per-protocol request counters.
 */
public class Monitor {

    public static void init(Context context) {
        MonitorDelegate.getInstance().init(context);
    }

    public static void start() {
        MonitorDelegate.getInstance().start();
    }

    public static void stop() {
        MonitorDelegate.getInstance().stop();
    }

    /** NetworkSpeed code of the last measurement. */
    public static int getNetworkSpeed() {
        // The int is a code, not an enum; NetworkSpeed.valueOfCode turns it back, and any code but
        // 1 reads as Fast.
        return MonitorDelegate.getInstance().getNetworkSpeed();
    }

    public static void setMonitorConfig(Map<String, String> config) {
        MonitorDelegate.getInstance().setMonitorConfig(config);
    }

    public static void addListener(INetworkStatusListener listener) {
        MonitorDelegate.getInstance().addListener(listener);
    }

    public static void removeListener(INetworkStatusListener listener) {
        MonitorDelegate.getInstance().removeListener(listener);
    }

    public static void notifyNetworkStatusChanged(NetworkStatusHelper.NetworkStatus status) {
        MonitorDelegate.getInstance().notifyNetworkStatusChanged(status);
    }

    public static void notifyNetworkQualityChanged(NetworkSpeed speed) {
        MonitorDelegate.getInstance().notifyNetworkQualityChanged(speed);
    }

    public static void report(StatisticData data) {
        MonitorDelegate.getInstance().report(data);
    }

    public static NetworkQuality getNetworkQuality(ConnTypeEnum connType) {
        // Goes to a static MonitorDelegate method instead of the instance from getInstance().
        return MonitorDelegate.getNetworkQuality(connType);
    }
}
