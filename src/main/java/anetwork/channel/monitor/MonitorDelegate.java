/*
 * Keeps one shared delegate that passes meter control (start, stop, speed reading, config) on to
 * the SpeedMeter singleton, sends network status and quality events to registered listeners, and
 * routes request statistics into one of two static NetworkQuality accumulators. init must run
 * first: SpeedMeter.getInstance stays null until SpeedMeter.initSpeedMeter is called, so until
 * then start, stop and setMonitorConfig do nothing and getNetworkSpeed reports the Fast code.
 */
package anetwork.channel.monitor;

import android.content.Context;

import anetwork.channel.entity.ConnTypeEnum;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.monitor.speed.NetworkSpeed;
import anetwork.channel.monitor.speed.SpeedMeter;
import anetwork.channel.statist.StatisticData;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonitorDelegate {

    private static MonitorDelegate mDelegate;
    /**
     * Static accumulators are shared by every caller; HTTP statistics go to the first and every
     * other connection type goes to the SPDY one.
     */
    private static NetworkQuality mHttpNetwork = new NetworkQuality(ConnTypeEnum.HTTP);
    private static NetworkQuality mSpdyNetwork = new NetworkQuality(ConnTypeEnum.SPDY);

    private Context mContext;

    /**
     * Copy-on-write iteration walks a snapshot, so a listener may add or remove listeners inside a
     * callback without a ConcurrentModificationException; duplicates are kept and each copy is
     * notified.
     */
    private List<INetworkStatusListener> listeners = new CopyOnWriteArrayList<INetworkStatusListener>();

    /**
     * initSpeedMeter creates the meter only once, so a later init replaces mContext here but the
     * meter keeps the first context it was given.
     */
    public void init(Context context) {
        mContext = context;
        SpeedMeter.initSpeedMeter(mContext);
    }

    private MonitorDelegate() {
    }

    /**
     * Synchronized lazy creation ensures concurrent first callers all receive the same instance.
     */
    public static synchronized MonitorDelegate getInstance() {
        if (mDelegate == null) {
            mDelegate = new MonitorDelegate();
        }
        return mDelegate;
    }

    public void start() {
        SpeedMeter speedMeter = SpeedMeter.getInstance();
        if (speedMeter != null) {
            speedMeter.startNetworkMeter();
        }
    }

    public void stop() {
        SpeedMeter speedMeter = SpeedMeter.getInstance();
        if (speedMeter != null) {
            speedMeter.stopNetworkMeter();
        }
    }

    /**
     * Falls back to the Fast code when the meter has not been initialised yet.
     */
    public int getNetworkSpeed() {
        int code = NetworkSpeed.Fast.getCode();
        SpeedMeter speedMeter = SpeedMeter.getInstance();
        if (speedMeter != null) {
            code = speedMeter.getNetworkSpeed().getCode();
        }
        return code;
    }

    public void setMonitorConfig(Map<String, String> threshold) {
        SpeedMeter speedMeter = SpeedMeter.getInstance();
        if (speedMeter != null)
            speedMeter.applyParameterFromConfig(threshold);
    }

    public void setCheckInterval(int interval) {

    }

    public void addListener(INetworkStatusListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(INetworkStatusListener listener) {
        if (listener != null) {
            // List.remove drops only the first occurrence of a listener that was added more than
            // once.
            this.listeners.remove(listener);
        }
    }

    public void notifyNetworkStatusChanged(NetworkStatusHelper.NetworkStatus networkStatus) {
        Iterator<INetworkStatusListener> iter = this.listeners.iterator();
        while (iter.hasNext()) {
            INetworkStatusListener listener = iter.next();
            listener.onNetworkStatusChanged(networkStatus);
        }
    }

    public void notifyNetworkQualityChanged(NetworkSpeed speed) {
        Iterator<INetworkStatusListener> iter = this.listeners.iterator();
        while (iter.hasNext()) {
            INetworkStatusListener listener = iter.next();
            listener.onNetworkQualityChanged(speed);
        }
    }

    /**
     * Any value other than HTTP, null included, selects the SPDY accumulator.
     */
    public static NetworkQuality getNetworkQuality(ConnTypeEnum connType) {
        if (ConnTypeEnum.HTTP == connType) {
            return mHttpNetwork;
        }
        return mSpdyNetwork;
    }

    /**
     * A null statistic is ignored; otherwise it updates the shared static counters of its
     * protocol.
     */
    public void report(StatisticData statData) {
        if (statData != null) {
            getNetworkQuality(statData.connType).update(statData);
        }
    }
}
