/*
 * Provides the host whitelist and the SSL key suffix used by keep-alive. Reads the keep-alive
 * interval and the SPDY and SSL switches from the local and remote config singletons, with fixed
 * fallbacks when reading fails.
 */
package anetwork.channel.session;

import java.util.Set;
import java.util.TreeSet;

import mtopsdk.common.util.LocalConfig;
import mtopsdk.common.util.RemoteConfig;
import mtopsdk.common.util.TBSdkLog;

public class SessionUtil {
    private static final String TAG = "ANet.SessionUtil";
    private static RemoteConfig remoteConfig = RemoteConfig.getInstance();
    private static LocalConfig localConfig = LocalConfig.getInstance();
    public static final String HOST_SSL_SUFFIX = "-ssl";
    /**
     * A TreeSet, so hosts must match exactly, including case.
     */
    public static final Set<String> PRE_DEFINED_HOST_SET = new TreeSet<String>();
    public static final int DEFAULT_KEEP_ALIVE_INTERVAL = 45000;

    static {
        PRE_DEFINED_HOST_SET.add("hws.m.shop.example");
        PRE_DEFINED_HOST_SET.add("h5.m.shop.example");
    }

    /**
     * The remote value is in seconds. Zero or more is converted to milliseconds, for example 30
     * becomes 30000 and 0 becomes 0, which callers treat as disabled. A negative value falls back
     * to 45000 ms. An exception leaves 0.
     */
    public static int getHeartbeatInterval() {
        int ret = 0;
        try {
            int remoteKeepAliveInterval = remoteConfig.keepAliveInterval;
            if (remoteKeepAliveInterval >= 0) {
                ret = remoteKeepAliveInterval * 1000;//转成ms
            } else {
                ret = DEFAULT_KEEP_ALIVE_INTERVAL;
            }
        } catch (Exception e) {
            TBSdkLog.w(TAG, "[getHeartbeatInterval]get heartbeat interval value error!", e);
        }
        return ret;
    }

    /**
     * True only when both the local and the remote flag are true. If reading them throws, the
     * result is true.
     */
    public static boolean getIsSpdyEnable() {
        boolean ret = true;
        try {
            if (localConfig.enableSpdy && remoteConfig.enableSpdy) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            TBSdkLog.w(TAG, "[getIsSpdyEnable]get spdy enable failed!", e);
        }
        return ret;
    }

    /**
     * Same rule as getIsSpdyEnable, applied to the SSL flags.
     */
    public static boolean getIsSslEnable() {
        boolean ret = true;
        try {
            if (localConfig.enableSsl && remoteConfig.enableSsl) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            TBSdkLog.w(TAG, "[getIsSslEnable]get ssl enable failed!", e);
        }
        return ret;
    }


}
