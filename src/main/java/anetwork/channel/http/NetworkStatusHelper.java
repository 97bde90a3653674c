/*
 * Tracks the device's current connection class and a carrier label in static state and answers
 * proxy and direct-IP questions from them. startListener registers a connectivity broadcast
 * receiver once, runs a first check and keeps the context for later lookups. Each broadcast queues
 * checkNetworkStatus on DelayTaskMgr, which rebuilds status and type from the active NetworkInfo
 * and queues a Monitor notification when status changes. isProxy, isIpRequest and getProxyType
 * combine status, type, the Wi-Fi system proxy and NetworkSdkSetting's HTTP proxy. All state is
 * static and shared by every caller, including HttpTask, which clears isCMWapIpRequest.
 */
package anetwork.channel.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import anet.channel.util.SimplePair;

import anetwork.channel.monitor.Monitor;
import anetwork.channel.task.DelayTaskMgr;
import anetwork.channel.task.Task;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.xstate.NetworkClassEnum;
import mtopsdk.xstate.XState;

public class NetworkStatusHelper {
    private static final String TAG = "ANet.NetworkStatusHelper";
    /**
     * Stored only at the end of startListener; until then isNetworkConnected returns false and the
     * foreground re-check in isNetworkAvailable cannot query the system.
     */
    static Context context = null;

    /**
     * NONE is the starting value and the fallback for an unrecognized mobile class; NO is set when
     * nothing is connected or the mobile class is NET_NO.
     */
    public enum NetworkStatus {
        NONE,
        NO,
        GPRS,
        CDMA,
        EDGE,
        G3,
        G4,
        WIFI;

        public boolean is2G() {
            return this == GPRS || this == CDMA || this == EDGE;
        }

        public boolean isMobile() {
            return is2G() || this == G3 || this == G4;
        }

        /**
         * Example: EDGE gives "2G" and G4 gives "4G", while WIFI, NO and NONE fall through to the
         * enum name, such as "WIFI".
         */
        public String getType(){
            return is2G() ? "2G" : this == G3 ? "3G" : this == G4 ? "4G" : toString();
        }
    }

    /**
     * Lowercase label taken from the mobile extra info: "" on Wi-Fi, "other" initially and for
     * unmatched text; it keeps its last value when extra info is empty or the network is lost.
     */
    private static String type = "other";

    /**
     * volatile so every thread sees the value written by checkNetworkStatus, which runs on
     * DelayTaskMgr as well as on callers' threads.
     */
    volatile static NetworkStatus status = NetworkStatus.NONE;
    private static boolean isRegistered = false;

    /**
     * Consulted by isIpRequest only on cmwap mobile; nothing in this class sets it back to true
     * after HttpTask clears it.
     */
    public static boolean isCMWapIpRequest = true;

    /**
     * Synchronized together with the isRegistered guard so repeated calls register the receiver
     * once; a null context is ignored without marking registration.
     */
    public static synchronized void startListener(Context context) {
        if (isRegistered || context == null) {
            return;
        }
        isRegistered = true;
        registerNetworkReceiver(context);
        checkNetworkStatus(context);
        NetworkStatusHelper.context = context;
    }

    /**
     * Unregisters the shared receiver and clears the flag so that startListener can register
     * again.
     */
    public void stopListener(Context context) {
        if (context != null) {
            synchronized (context) {
                isRegistered = false;
                context.unregisterReceiver(receiver);
            }
        }
    }

    public static NetworkStatus getStatus() {
        return status;
    }

    public static boolean isNetworkAvailable(){
        // In the background only the system's connectivity answer counts; in the foreground a
        // cached NO or NONE triggers a fresh check when the system reports a connection, and any
        // other cached status returns true without asking the system.
        boolean isAppBackground = XState.isAppBackground();
        if(isAppBackground){
            // app在后台时，直接获取系统网络状态
            return isNetworkConnected();
        }
        else {
            //app到前台时，如果本地网络状态异常(NO, NONE)，再次尝试收集
            if(status == NetworkStatus.NO || status == NetworkStatus.NONE) {
                if (isNetworkConnected()) {
                    // Refreshes the cached status on this thread, so later callers see the new
                    // value at once.
                    checkNetworkStatus(context);
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * check the system's available network status
     */
    public static boolean isNetworkConnected() {
        if (context != null) {
            try {
                // Any exception from the system service is printed and treated as not connected;
                // having no active network also yields false.
                ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                if (mNetworkInfo != null) {
                    return mNetworkInfo.isConnected();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static String getNetType() {
        return type;
    }

    public static boolean isProxy(){
        // Wi-Fi counts as proxied when a system proxy host is set; mobile counts when an SDK HTTP
        // proxy is configured or the type contains "wap" (cmwap, uniwap, 3gwap, ctwap).
        return (status == NetworkStatus.WIFI && getWifiProxy() != null) || (status.isMobile() && (NetworkSdkSetting.getHttpProxy() != null || type.contains("wap")));
    }

    /** cmwap 需要ip直连标识 */
    public static boolean isIpRequest(){
        // Example: on G3 with type "cmwap" the answer is the flag, true until HttpTask clears it;
        // on WIFI with no system proxy, isProxy is false so the answer is true.
        if(status.isMobile() && type.equals("cmwap")){
            return isCMWapIpRequest;
        }

        return !isProxy();
    }

    public static String getProxyType(){
        if(status == NetworkStatus.WIFI && getWifiProxy() != null){
            return "proxy";
        }

        // Example: G4 with "uniwap" gives "wap"; G4 with "cmnet" and an SDK proxy gives "auth";
        // WIFI without a system proxy, or NO, gives "".
        return status.isMobile() ? type.contains("wap") ? "wap" : (NetworkSdkSetting.getHttpProxy() != null ? "auth" : "") : "";
    }

    private static void registerNetworkReceiver(Context context) {
        if (context != null) {
            synchronized (context) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                try {
                    // A failed registration is printed and swallowed.
                    context.registerReceiver(receiver, filter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * onReceive only queues the check, so the ConnectivityManager query and status update run
     * later through DelayTaskMgr rather than inside onReceive.
     */
    private static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            DelayTaskMgr.sendTask(new Task(new Runnable() {
                @Override
                public void run() {
                    checkNetworkStatus(context);
                }
            }));
        }
    };

    public static void checkNetworkStatus(Context context) {
        try {
            // Snapshot taken before any update so that a change can be detected and announced once
            // per check.
            NetworkStatus last = status;
            if (context != null) {
                NetworkInfo info = null;
                // Locks on the context as registerNetworkReceiver and stopListener do; a Throwable
                // from getActiveNetworkInfo leaves info null, which is treated as disconnected.
                synchronized (context) {
                    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connManager != null) {
                        try {
                            info = connManager.getActiveNetworkInfo();
                        } catch (Throwable e) {}
                    }
                }

                if (info != null && info.isConnected()) {
                    if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        int subType = info.getSubtype();
                        // The subtype is classified by mtopsdk's helper; within 2G the CDMA and
                        // EDGE subtypes stay distinct and every other 2G subtype becomes GPRS.
                        NetworkClassEnum networkClass = mtopsdk.xstate.NetworkStatus.getNetworkClass(subType);
                        switch (networkClass) {
                            case NET_NO:
                                status = NetworkStatus.NO;
                                break;
                            case NET_2G:
                                if (subType == TelephonyManager.NETWORK_TYPE_CDMA) {
                                    status = NetworkStatus.CDMA;
                                } else {
                                    if (subType == TelephonyManager.NETWORK_TYPE_EDGE) {
                                        status = NetworkStatus.EDGE;
                                    } else {
                                        status = NetworkStatus.GPRS;
                                    }
                                }
                                break;
                            case NET_3G:
                                status = NetworkStatus.G3;
                                break;
                            case NET_4G:
                                status = NetworkStatus.G4;
                                break;
                            default:
                                status = NetworkStatus.NONE;
                                break;
                        }

                        // Example: extra info "CMWAP" lowercases to "cmwap"; matches are tried in
                        // order, so text containing both "cmwap" and "cmnet" gives "cmwap".
                        String extraInfo = info.getExtraInfo();
                        if (!TextUtils.isEmpty(extraInfo)) {
                            extraInfo = extraInfo.toLowerCase();
                            if (extraInfo.contains("cmwap")) {
                                type = "cmwap";
                            } else if (extraInfo.contains("uniwap")) {
                                type = "uniwap";
                            } else if (extraInfo.contains("3gwap")) {
                                type = "3gwap";
                            } else if (extraInfo.contains("ctwap")) {
                                type = "ctwap";
                            } else if (extraInfo.contains("cmnet")) {
                                type = "cmnet";
                            } else if (extraInfo.contains("uninet")) {
                                type = "uninet";
                            } else if (extraInfo.contains("3gnet")) {
                                type = "3gnet";
                            } else if (extraInfo.contains("ctnet")) {
                                type = "ctnet";
                            } else {
                                type = "other";
                            }
                        }
                    } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        // A connected network that is neither mobile nor Wi-Fi leaves both status
                        // and type unchanged.
                        status = NetworkStatus.WIFI;
                        type = "";
                    }
                } else {
                    // type is not reset here, so the last carrier label remains after a
                    // disconnect.
                    status = NetworkStatus.NO;
                }
            }

            // Only a change of status is announced; a change of type alone, for example cmwap to
            // cmnet while staying on G4, is not.
            if (last != status) {
                notifyStatusChange(status);
            }
        } catch (Exception e) {
            // Any exception is logged, and the cached values keep whatever was assigned before it
            // was thrown.
            TBSdkLog.e(TAG, "checkNetworkStatus failed", e);
        }
    }

    private static void notifyStatusChange(final NetworkStatus status) {
        DelayTaskMgr.sendTask(new Task(new Runnable() {
            @Override
            public void run() {
                try {
                    // The status is captured when the task is queued and delivered later through
                    // DelayTaskMgr; any Throwable from the notification is swallowed.
                    Monitor.notifyNetworkStatusChanged(status);
                } catch (Throwable e) {}
            }
        }));
    }

    public static SimplePair<String, Integer> getWifiProxy() {
        SimplePair<String, Integer> proxy = null;
        // Returns null whenever the cached status is not WIFI, even if a system proxy is set.
        if (status != NetworkStatus.WIFI) {
            return proxy;
        }
        // Before Honeycomb the framework's default proxy is read; on later versions the
        // http.proxyHost and http.proxyPort system properties are read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            String proxyHost = android.net.Proxy.getDefaultHost();
            int port = android.net.Proxy.getDefaultPort();
            if (proxyHost != null) {
                proxy = SimplePair.makePair(proxyHost, port);
            }
        } else {
            try {
                String host = System.getProperty("http.proxyHost");
                if (!StringUtils.isEmpty(host)) {
                    // A missing or non-numeric port throws NumberFormatException, which is caught,
                    // so the method returns null.
                    int port = Integer.parseInt(System.getProperty("http.proxyPort"));
                    proxy = SimplePair.makePair(host, port);
                }
            } catch (NumberFormatException e) {
            }
        }

        return proxy;
    }

    public static String getWifiBSSID() {
        if (status == NetworkStatus.WIFI) {
            // Requires startListener to have stored the context; the BSSID comes from the current
            // Wi-Fi connection info.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    return wifiInfo.getBSSID();
                }
            }
        }

        return null;
    }

    public static String getWifiSSID() {
        if (status == NetworkStatus.WIFI) {
            // Same lookup as getWifiBSSID, returning the SSID as the system reports it.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    return wifiInfo.getSSID();
                }
            }
        }

        return null;
    }

    /**
     * Example on Wi-Fi without a proxy: " Network detail:  status=WIFI type= BSSID=... SSID=... ";
     * proxy fields are added only when isProxy holds, and host and port only for a Wi-Fi system
     * proxy.
     */
    public static String getNetworkDetail(){
        try {
            StringBuilder sb = new StringBuilder(" Network detail: ");
            sb.append(" status=").append(getStatus())
                    .append(" type=").append(getNetType());

            if (status == NetworkStatus.WIFI) {
                sb.append(" BSSID=").append(getWifiBSSID());
                sb.append(" SSID=").append(getWifiSSID());
            }

            if (isProxy()) {
                sb.append(" proxy=").append(getProxyType());
                SimplePair<String, Integer> proxyInfo = getWifiProxy();
                if (proxyInfo != null) {
                    sb.append(" proxyHost=").append(proxyInfo.first);
                    sb.append(" proxyPort=").append(proxyInfo.second);
                }
            }

            sb.append(" ");
            return sb.toString();
        }catch (Exception e){}

        // Any exception while building the text gives null instead of a partial string.
        return null;
    }

}
