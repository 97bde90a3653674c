/*
 * Holds the inputs and tuning parameters for network-quality measurement and classifies the
 * network as Fast or Slow, storing each value in the "MtopConfigStore" preferences under keys
 * prefixed with "SPEED_MODEL_STORE.". The constructor restores stored values. Callers then feed
 * measured request times for the Mtop and CDN channels through the setters and call
 * computeNetworkSpeed. That method smooths each channel's latest time with its previous one,
 * compares the results with the thresholds, records the new state and posts a Monitor notification
 * task through DelayTaskMgr when the classification changes. applyParameterFromConfig overrides
 * and stores parameters from a string map, and reset clears all timings to -1.
 */
package anetwork.channel.monitor.speed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.monitor.Monitor;
import anetwork.channel.task.DelayTaskMgr;
import anetwork.channel.task.Task;

import java.util.Map;

/**
 * 数据模型类，计算网络质量及若干参数管理
 */
class SpeedModel {
    public static final String METER_DELAY_TIME_KEY = "Monitor_Speed_MeterDelayTime";
    public static final String MTOP_NETWORK_TIME_KEY = "Monitor_Speed_MtopNetworkTime";
    public static final String CDN_NETWORK_TIME_KEY = "Monitor_Speed_CDNNetworkTime";
    public static final String MTOP_THRESHOLD_KEY = "Monitor_Speed_MtopThreshold";
    public static final String CDN_THRESHOLD_KEY = "Monitor_Speed_CdnThreshold";
    public static final String A_KEY = "Monitor_Speed_a";
    public static final String CDN_SERVER_URL = "Monitor_Speed_CDN_Server_Url";
    public static final String MTOP_SERVER_URL = "Monitor_Speed_Mtop_Server_Url";
    public static final String SPEED_SWITCH = "Monitor_Speed";
    public static final String NETWORK_STATE = "Monitor_Speed_State";

    /**
     * Upper bounds in milliseconds on the smoothed request times. A channel above its bound
     * classifies the network as Slow.
     */
    private long mMtopThreshold = 1200;
    private long mCdnThreshold = 1200;


    private long mMtopNetworkTime;
    private long mCDNNetworkTime;
    private String speedSwitch;

    /**
     * The sample each setter displaces. Only values above 0 take part in smoothing, so 0 (never
     * set) and -1 (after reset) both mean there is no previous sample.
     */
    private long mPreMtopNetworkTime;
    private long mPreCDNNetworkTime;


    private int mMeterDelayTime = 300000; // 默认5分钟
    /**
     * Weight of the previous sample in the exponential smoothing; the latest sample gets 1 - mA.
     */
    private float mA = 0.4f;
    private NetworkSpeed currentNetworkSpeed;
    /**
     * Stays NONE until setNetworkStatus is called, which changes how a single-channel result is
     * judged.
     */
    private NetworkStatusHelper.NetworkStatus networkStatus = NetworkStatusHelper.NetworkStatus.NONE;
    private String mMtopServerUrl = "http://mtop-status.example/status";
    private String mCDNServerUrl = "http://cdn-status.example/status?SERVICE=tengine";

    private Context mContext;
    private SharedPreferences sharedPreferences;

    public SpeedModel(Context context) {
        mContext = context;
        sharedPreferences = mContext.getSharedPreferences("MtopConfigStore", Context.MODE_PRIVATE);
        applyParameterFromSharePreference();
    }

    /**
     * 计算当前网络质量
     *
     * @return
     */
    public NetworkSpeed computeNetworkSpeed() {
        NetworkSpeed speed;
        // On 2G the timings are ignored and the result is always Slow. A notification goes out
        // only when the previous state was Fast, and NETWORK_STATE is not written in this branch.
        if (is2G()) {
            final NetworkSpeed finalSpeed = NetworkSpeed.Slow;

            if (currentNetworkSpeed == NetworkSpeed.Fast) {
                DelayTaskMgr.sendTask(new Task(new Runnable() {

                    @Override
                    public void run() {
                        Monitor
                            .notifyNetworkQualityChanged(finalSpeed);

                    }
                }));
            }
            currentNetworkSpeed = NetworkSpeed.Slow;
            return NetworkSpeed.Slow;
        }
        else {
            // Starts from the last known state, falling back to Fast, so the single-result branch
            // below can keep the prior state unchanged.
            speed = currentNetworkSpeed;
            if (speed == null) {
                speed = NetworkSpeed.Fast;
            }

            if (mCDNNetworkTime > 0 && mMtopNetworkTime > 0) { // 都测出结果的情况
                                                                  // 判断方法
                long cdnSpeed = mCDNNetworkTime;
                if (mPreCDNNetworkTime > 0) {
                    // Example with mA 0.4, previous 1000 and current 2000: 0.4*1000 + 0.6*2000 =
                    // 1600, which exceeds the default 1200 threshold.
                    cdnSpeed = (long) (mA * mPreCDNNetworkTime + (1 - mA)
                            * mCDNNetworkTime);
                }

                long mtopSpeed = mMtopNetworkTime;
                if (mPreMtopNetworkTime > 0) {
                    mtopSpeed = (long) (mA * mPreMtopNetworkTime + (1 - mA)
                            * mMtopNetworkTime);
                }

                // Fast needs both smoothed channels within their thresholds; one slow channel is
                // enough for Slow.
                if (cdnSpeed <= mCdnThreshold && mtopSpeed <= mMtopThreshold) {
                    speed = NetworkSpeed.Fast;
                } else {
                    speed = NetworkSpeed.Slow;
                }
            } else if (0 >= mCDNNetworkTime && 0 >=mMtopNetworkTime){
                speed = NetworkSpeed.Slow;
                return speed;
            } else { //只能一个请求出结果了。
                // Exactly one channel has a positive time. With status NONE or NO the prior state
                // is kept unless that time exceeds mMtopThreshold, even when it is the CDN time:
                // CDN 1500 with Mtop -1 gives a max of 1500, which is above 1200, so Slow. Any
                // other status gives Slow.
                if (networkStatus == NetworkStatusHelper.NetworkStatus.NONE
                        || networkStatus == NetworkStatusHelper.NetworkStatus.NO) { //不可用
                    if (Math.max(mCDNNetworkTime, mMtopNetworkTime) > mMtopThreshold) { // 耗时过长
                        speed = NetworkSpeed.Slow;
                    }
                } else {
                    speed = NetworkSpeed.Slow;
                }
            }

            // Persists the state only when it changes, so applyParameterFromSharePreference can
            // restore it after a restart.
            if (speed.getCode() != currentNetworkSpeed.getCode()) {
                saveInt(NETWORK_STATE, speed.getCode());
            }

            // Listeners are notified from a task handed to DelayTaskMgr rather than inline, and
            // only on an actual change.
            if (currentNetworkSpeed != speed) {
                final NetworkSpeed finalSpeed = speed;
                DelayTaskMgr.sendTask(new Task(new Runnable() {

                    @Override
                    public void run() {
                        Monitor
                                .notifyNetworkQualityChanged(finalSpeed);

                    }
                }));
            }
            currentNetworkSpeed = speed;
        }

        return speed;
    }

    /**
     * 是否是2G网络
     *
     * @return
     */
    public boolean is2G() {
        return networkStatus.is2G();
    }



    public long getCDNNetworkTime() {
        return mCDNNetworkTime;
    }

    public long getMtopNetworkTime() {
        return mMtopNetworkTime;
    }

    /**
     * 获取单位毫秒
     *
     * @return
     */
    public int getMeterDelayTime() {
        // Any value at or below 300000 ms is raised to 300000, so the interval can be lengthened
        // but never set below five minutes. The field itself is overwritten.
        if (mMeterDelayTime <= 300000) {
            mMeterDelayTime = 300000;
        }
        return mMeterDelayTime;
    }

    /**
     * 该时间为毫秒
     *
     * @param mtopNetworkTime
     */
    public void setMtopNetworkTime(long mtopNetworkTime) {
        // Shifts the current sample into the previous slot before replacing it, so the next
        // computeNetworkSpeed smooths these two values.
        mPreMtopNetworkTime = mMtopNetworkTime;
        mMtopNetworkTime = mtopNetworkTime;
        saveLong(MTOP_NETWORK_TIME_KEY, mtopNetworkTime);
    }

    public void setCDNNetworkTime(long CDNNetworkTime) {
        mPreCDNNetworkTime = mCDNNetworkTime;
        mCDNNetworkTime = CDNNetworkTime;
        saveLong(CDN_NETWORK_TIME_KEY, CDNNetworkTime);
    }

    /**
     * 单位为毫秒
     *
     * @param mMeterDelayTime
     */
    public void setMeterDelayTime(int mMeterDelayTime) {
        // Stored as given; the five-minute floor is applied only when getMeterDelayTime reads it.
        this.mMeterDelayTime = mMeterDelayTime;
        saveInt(METER_DELAY_TIME_KEY, mMeterDelayTime);
    }

    public long getMtopThreshold() {
        return mMtopThreshold;
    }

    public void setMtopThreshold(long mMtopThreshold) {
        this.mMtopThreshold = mMtopThreshold;
        saveLong(MTOP_THRESHOLD_KEY, mMtopThreshold);
    }

    public long getCdnThreshold() {
        return mCdnThreshold;
    }

    public void setCdnThreshold(long mCdnThreshold) {
        this.mCdnThreshold = mCdnThreshold;
        saveLong(CDN_THRESHOLD_KEY, mCdnThreshold);
    }

    public float getA() {
        return mA;
    }

    public void setA(float a) {
        mA = a;
        saveFloat(A_KEY, mA);
    }

    public String getMtopServerUrl() {
        return mMtopServerUrl;
    }

    public void setMtopServerUrl(String mMtopServerUrl) {
        this.mMtopServerUrl = mMtopServerUrl;
        saveString(MTOP_SERVER_URL, mMtopServerUrl);
    }

    public String getCDNServerUrl() {
        return mCDNServerUrl;
    }

    public void setCDNServerUrl(String mCDNServerUrl) {
        this.mCDNServerUrl = mCDNServerUrl;
        saveString(CDN_SERVER_URL, mCDNServerUrl);
    }


    public boolean isSwitchOff() {
        // Only the exact string "off" turns measurement off; null or any other value leaves it on.
        return speedSwitch == null ? false : "off".equals(speedSwitch);
    }

    private void saveEditor(SharedPreferences.Editor editor) {
        // apply() writes asynchronously on API 9 and later, while commit() writes synchronously on
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public void saveInt(String key, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Every key gets the same prefix, so get* and the contains checks in
        // applyParameterFromSharePreference must add it too.
        editor.putInt("SPEED_MODEL_STORE." + key, value);
        saveEditor(editor);
    }

    public int getInt(String key, int defValue) {
        return sharedPreferences.getInt("SPEED_MODEL_STORE." + key, defValue);
    }

    public void saveLong(String key, long value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("SPEED_MODEL_STORE." + key, value);
        saveEditor(editor);
    }

    public long getLong(String key, long defValue) {
        return sharedPreferences.getLong("SPEED_MODEL_STORE." + key, defValue);
    }

    public void saveFloat(String key, float value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat("SPEED_MODEL_STORE." + key, value);
        saveEditor(editor);
    }

    public float getFloat(String key, float defValue) {
        return sharedPreferences.getFloat("SPEED_MODEL_STORE." + key, defValue);
    }

    public void saveString(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("SPEED_MODEL_STORE." + key, value);
        saveEditor(editor);
    }

    public String getString(String key, String defValue) {
        return sharedPreferences.getString("SPEED_MODEL_STORE." + key, defValue);
    }

    public void applyParameterFromSharePreference() {
        String prefix = "SPEED_MODEL_STORE.";

        // Each stored value replaces its field default only when present; the fallback passed to
        // get* is not reached because presence is checked first.
        if (sharedPreferences.contains(prefix + CDN_NETWORK_TIME_KEY)) {
            mCDNNetworkTime = getLong(CDN_NETWORK_TIME_KEY, 0);
        }

        if (sharedPreferences.contains(prefix + MTOP_NETWORK_TIME_KEY)) {
            mMtopNetworkTime = getLong(MTOP_NETWORK_TIME_KEY, 0);
        }

        if (sharedPreferences.contains(prefix + MTOP_THRESHOLD_KEY)) {
            mMtopThreshold = getLong(MTOP_THRESHOLD_KEY, 0);
        }

        if (sharedPreferences.contains(prefix + CDN_THRESHOLD_KEY)) {
            mCdnThreshold = getLong(CDN_THRESHOLD_KEY, 0);
        }

        if (sharedPreferences.contains(prefix + METER_DELAY_TIME_KEY)) {
            mMeterDelayTime = getInt(METER_DELAY_TIME_KEY, mMeterDelayTime);
        }

        if (sharedPreferences.contains(prefix + A_KEY)) {
            mA = getFloat(A_KEY, 0.4f);
        }

        if (sharedPreferences.contains(prefix + CDN_SERVER_URL)) {
            mCDNServerUrl = getString(CDN_SERVER_URL, mCDNServerUrl);
        }

        if (sharedPreferences.contains(prefix + MTOP_SERVER_URL)) {
            mMtopServerUrl = getString(MTOP_SERVER_URL, mMtopServerUrl);
        }

        if (sharedPreferences.contains(prefix + SPEED_SWITCH)) {
            speedSwitch = getString(SPEED_SWITCH, "");
        }

        /*
        *最后一次网络状态恢复，避免频繁触发notifyNetworkQualityChanged
         */
        int code = getInt(NETWORK_STATE, NetworkSpeed.Fast.getCode());
        // Restores the last persisted state, defaulting to Fast's code, so the first computation
        // after start compares against it instead of reporting a change again.
        this.currentNetworkSpeed = NetworkSpeed.valueOfCode(code);

    }

    /**
     * 从配置中应用参数
     *
     * @param config
     */
    public void applyParameterFromConfig(Map<String, String> config) {
        // A null map is ignored. A value that fails to parse throws NumberFormatException, and
        // keys applied before it stay in effect.
        if (null != config) {
            if (config.containsKey(MTOP_THRESHOLD_KEY)) {
                setMtopThreshold(Long.parseLong(config.get(MTOP_THRESHOLD_KEY)));
            }

            if (config.containsKey(CDN_THRESHOLD_KEY)) {
                setCdnThreshold(Long.parseLong(config.get(CDN_THRESHOLD_KEY)));
            }

            if (config.containsKey(METER_DELAY_TIME_KEY)) {
                setMeterDelayTime(Integer.parseInt(config.get(METER_DELAY_TIME_KEY)));
            }

            if (config.containsKey(A_KEY)) {
                setA(Float.parseFloat(config.get(A_KEY)));
            }

            if (config.containsKey(CDN_SERVER_URL)) {
                setCDNServerUrl(config.get(CDN_SERVER_URL));
            }

            if (config.containsKey(MTOP_SERVER_URL)) {
                setMtopServerUrl(config.get(MTOP_SERVER_URL));
            }

            if(config.containsKey(SPEED_SWITCH)){
                // The switch has no setter, so it is assigned and stored here directly.
                speedSwitch = config.get(SPEED_SWITCH);
                saveString(SPEED_SWITCH, speedSwitch);
            }
        }
    }

    public NetworkStatusHelper.NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    public void setNetworkStatus(NetworkStatusHelper.NetworkStatus networkStatus) {
        // Held only in memory; unlike the other parameters it is not written to preferences.
        this.networkStatus = networkStatus;
    }

    public void reset() {
        // Setting all four timings to -1 fails every "> 0" check, so computeNetworkSpeed returns
        // Slow until new samples arrive. The first new sample per channel is then used unsmoothed.
        mPreCDNNetworkTime = -1;
        mPreMtopNetworkTime = -1;
        mMtopNetworkTime = -1;
        mCDNNetworkTime = -1;
    }


}
