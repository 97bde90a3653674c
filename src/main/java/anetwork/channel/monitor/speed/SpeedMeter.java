/*
 * Measures network speed by timing requests to a CDN URL and an Mtop URL taken from SpeedModel and
 * storing those times back in the model, whose computeNetworkSpeed turns them into a NetworkSpeed.
 * A single instance, created by initSpeedMeter, registers a status listener with Monitor; each
 * status change resets the model and, when the app is in the foreground, restarts metering.
 * startNetworkMeter cancels the previous Task, skips metering when the switch is off or the
 * network is 2G, and schedules a new Task whose runnable starts an AsyncTask that does the
 * blocking requests off the main thread. mNetworkMeterTask and asyncTask are shared between that
 * background work, startNetworkMeter and stopNetworkMeter.
 */
package anetwork.channel.monitor.speed;

import android.content.Context;
import android.os.AsyncTask;

import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.degrade.DegradableNetwork;
import anetwork.channel.entity.RequestImpl;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.monitor.INetworkStatusListener;
import anetwork.channel.monitor.Monitor;
import anetwork.channel.task.DelayTaskMgr;
import anetwork.channel.task.Task;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.xstate.XState;

public class SpeedMeter {
    private static final String TAG = "ANet.SpeedMeter";

    /**
     * Fixed business id set on every measurement request.
     */
    private final static int MONITOR_BIZID = 4098;

    /**
     * Volatile so the unsynchronized getInstance sees the instance published by the synchronized
     * initSpeedMeter.
     */
    private static volatile SpeedMeter mSpeedMeter;
    private Task mNetworkMeterTask;
    private Context mContext;
    private SpeedModel mSpeedModel;

    private INetworkStatusListener networkStatusListener;

    private AsyncTask<Void, Void, Void> asyncTask;

    /**
     * The first call wins; contexts passed to later calls are ignored.
     */
    public synchronized static void initSpeedMeter(Context context) {
        if (mSpeedMeter == null) {
            mSpeedMeter = new SpeedMeter(context);
        }
    }

    public static SpeedMeter getInstance() {
        return mSpeedMeter;
    }

    private SpeedMeter(Context context) {
        // A null context leaves mContext null, and that null is passed on to the model and to
        // every DegradableNetwork created later.
        if (context != null) {
            mContext = context.getApplicationContext();
        }
        mSpeedModel = new SpeedModel(mContext);
        networkStatusListener = new INetworkStatusListener() {

            @Override
            public void onNetworkQualityChanged(NetworkSpeed speed) {
            }

            @Override
            public void onNetworkStatusChanged(NetworkStatusHelper.NetworkStatus networkStatus) {
                // The singleton is looked up when the callback runs, after construction has
                // finished and the field has been assigned.
                SpeedMeter speedMeter = getInstance();
                if (mSpeedModel != null) {
                    mSpeedModel.setNetworkStatus(networkStatus);
                    mSpeedModel.reset();
                }
                // While the app is in the background a status change only updates and resets the
                // model, without starting a measurement.
                if (!XState.isAppBackground() && speedMeter != null) {
                    speedMeter.startNetworkMeter();
                }
            }

        };
        // The constructor runs once, so this listener is registered only once.
        Monitor.addListener(networkStatusListener);
    }

    public void applyParameterFromConfig(Map<String, String> config) {
        mSpeedModel.applyParameterFromConfig(config);
    }

    /**
     * With the switch off the result is always Fast and the model is not consulted.
     */
    public NetworkSpeed getNetworkSpeed() {
        return mSpeedModel.isSwitchOff() ? NetworkSpeed.Fast : mSpeedModel
                .computeNetworkSpeed();
    }

    /**
     * Synchronized so concurrent starts cannot interleave the cancel and the replacement of
     * mNetworkMeterTask; all failures are logged and not rethrown.
     */
    public synchronized void startNetworkMeter() {
        try {

            TBSdkLog.i(
                    TAG,
                    "[startNetworkMeter]" + mSpeedModel.is2G() + "  "
                            + mSpeedModel.isSwitchOff());

            // 如果还有新任务，把老的去掉。
            if (mNetworkMeterTask != null) {
                // The old task is cancelled before the switch and 2G checks, so a start that
                // returns early still stops any earlier metering.
                mNetworkMeterTask.cancel();
            }
            if (mSpeedModel.isSwitchOff()) {
                return;
            }

            // Refreshes the status from NetworkStatusHelper so the 2G check uses the current
            // network, not the one logged above.
            mSpeedModel.setNetworkStatus(NetworkStatusHelper.getStatus());
            if (mSpeedModel.is2G()) {
                return;
            }
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    // A new AsyncTask is created only when none is outstanding; the field is
                    // cleared in onPostExecute or stopNetworkMeter, so a run that finds a
                    // measurement still in progress does nothing.
                    if (asyncTask == null) {
                        asyncTask = new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected void onPostExecute(Void result) {
                                if (asyncTask != null)
                                    asyncTask = null;
                                super.onPostExecute(result);
                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                TBSdkLog.d(TAG, "[doInBackground]");
                                // In the background the pending task is cancelled rather than
                                // making requests.
                                if (XState.isAppBackground()) {
                                    if (mNetworkMeterTask != null) {
                                        mNetworkMeterTask.cancel();
                                    }
                                } else {
                                    // Reads the field at run time, so it skips the work if the
                                    // current task (possibly one scheduled by a later start) has
                                    // been cancelled.
                                    if (mNetworkMeterTask != null
                                            && !mNetworkMeterTask.isCancelled()) {
                                        // 异步任务，所以是一直阻塞在此处等待。
                                        try {
                                            // CDN is timed first, then Mtop, each blocking; a
                                            // failed request stores -1.
                                            mSpeedModel
                                                    .setCDNNetworkTime(startNetworkMeterForUrl(mSpeedModel
                                                            .getCDNServerUrl()));
                                            mSpeedModel
                                                    .setMtopNetworkTime(startNetworkMeterForUrl(mSpeedModel
                                                            .getMtopServerUrl()));
                                            if (TBSdkLog
                                                    .isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                                                TBSdkLog.d(
                                                        TAG,
                                                        "[doInBackground]mSpeedModel. Speed:"
                                                                + mSpeedModel
                                                                        .getCDNNetworkTime()
                                                                + "  "
                                                                + mSpeedModel
                                                                        .getMtopNetworkTime());
                                                TBSdkLog.d(
                                                        TAG,
                                                        "[doInBackground]mSpeedModel. Speed:"
                                                                + mSpeedModel
                                                                        .computeNetworkSpeed()
                                                                + " network status"
                                                                + mSpeedModel
                                                                        .getNetworkStatus());
                                            }
                                            // If either time is zero or negative, both URLs are
                                            // measured once more and the retry results are stored
                                            // whatever they are.
                                            if (mSpeedModel.getCDNNetworkTime() <= 0
                                                    || mSpeedModel.getMtopNetworkTime() <= 0) {
                                                mSpeedModel
                                                        .setCDNNetworkTime(startNetworkMeterForUrl(mSpeedModel
                                                                .getCDNServerUrl()));
                                                mSpeedModel
                                                        .setMtopNetworkTime(startNetworkMeterForUrl(mSpeedModel
                                                                .getMtopServerUrl()));
                                                if (TBSdkLog
                                                        .isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                                                    TBSdkLog.d(
                                                            TAG,
                                                            "[doInBackground]mSpeedModel. Retry Speed:"
                                                                    + mSpeedModel
                                                                            .getCDNNetworkTime()
                                                                    + "  "
                                                                    + mSpeedModel
                                                                            .getMtopNetworkTime());
                                                    TBSdkLog.d(
                                                            TAG,
                                                            "[doInBackground]mSpeedModel. Retry Speed:"
                                                                    + mSpeedModel
                                                                            .computeNetworkSpeed()
                                                                    + " network status"
                                                                    + mSpeedModel
                                                                            .getNetworkStatus());
                                                }
                                            }

                                        } catch (Exception e) {
                                            // An exception from the model calls ends this round;
                                            // times stored before it remain in the model.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                return null;
                            }
                        };
                        asyncTask.execute();
                    }
                }
            };
            TBSdkLog.i(
                    TAG,
                    "[startNetworkMeter]mSpeedModel.getMeterDelayTime():"
                            + mSpeedModel.getMeterDelayTime());
            // The task wraps the runnable with the model's meter delay time and is handed to
            // DelayTaskMgr with no extra delay.
            mNetworkMeterTask = new Task(runnable, true,
                    mSpeedModel.getMeterDelayTime());
            DelayTaskMgr.sendTaskDelayed(mNetworkMeterTask, 0);
        } catch (Exception e) {
            TBSdkLog.w(TAG, "startNetworkMeter fail.", e);
        }
    }

    @SuppressWarnings("deprecation")
    private long startNetworkMeterForUrl(String serverUrl)
            throws MalformedURLException {
        TBSdkLog.i(TAG, "[startNetworkMeterForUrl]");
        // With a count of 1 the loop makes exactly one attempt, whether it succeeds, fails or
        // throws.
        int tryCount = 1;
        long startTime;
        long result = -1;
        while (tryCount > 0) {
            Network network = null;
            try {
                startTime = System.currentTimeMillis();
                network = new DegradableNetwork(mContext);
                Request request = new RequestImpl(new URL(serverUrl));
                // Cookies are disabled so the probe does not send or store session cookies.
                request.setCookieEnabled(false);
                request.setBizId(MONITOR_BIZID);
                Response response = network.syncSend(request, mContext);
                if (response == null) {
                    result = -1;
                } else {
                    // A non-positive status code counts as failure and gives -1.
                    if (response.getStatusCode() <= 0) {
                        result = -1;
                    } else {
                        // Wall-clock elapsed time is the fallback, e.g. start 1000 and end 1350
                        // give 350; it is replaced by the response's oneWayTime_AEngine whenever
                        // statistics are present.
                        result = System.currentTimeMillis() - startTime;
                        if (response.getStatisticData() != null) {
                            result = response.getStatisticData().oneWayTime_AEngine;
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including a malformed URL, yields -1 instead of propagating.
                result = -1;
            }
            tryCount--;
        }
        return result;
    }

    /**
     * Cancels the scheduled task and the AsyncTask, interrupting it if it is running, and clears
     * the field so the next run can create a fresh AsyncTask.
     */
    public void stopNetworkMeter() {
        if (mNetworkMeterTask != null) {
            mNetworkMeterTask.cancel();
        }
        if (asyncTask != null) {
            asyncTask.cancel(true);
            asyncTask = null;
        }
    }

}
