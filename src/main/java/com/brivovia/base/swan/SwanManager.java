/*
 * Wraps the ACCS push client in an app-level facade. bindApp saves the app key, channel id, key
 * and log-server address in a multi-process SharedPreferences file, then binds through ACCSManager
 * with an adapter that forwards every callback to an ISwanAppReceiver. User bind and unbind calls
 * go to ACCSManager, are reported, and keep the alias in the same preferences file. Each report
 * call builds a request bean, and postReport turns it into parameters sent to the stored
 * log-server address, with a Client header built from those preferences. Call setMode or
 * setLogServerURL before bindApp, because the address is copied into preferences only there.
 */
package com.brivovia.base.swan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.brivovia.base.common.CommonManager;
import com.brivovia.base.common.http.JsonResponseHandler;
import com.brivovia.base.common.http.request.Client;
import com.brivovia.base.common.util.AsyncHttpUtil;
import com.brivovia.base.common.util.Logger;
import com.brivovia.base.common.util.MapUtil;
import com.brivovia.base.swan.api.ReportPath;
import com.brivovia.base.swan.bean.databean.BindRequestDataBean;
import com.brivovia.base.swan.bean.databean.DisregisterRequestDataBean;
import com.brivovia.base.swan.bean.databean.MsgArriveRequestDataBean;
import com.brivovia.base.swan.bean.databean.MsgOpRequestDataBean;
import com.brivovia.base.swan.bean.databean.RegisterRequestDataBean;
import com.brivovia.base.swan.bean.databean.UnBindRequestDataBean;
import com.brivovia.base.swan.enums.SwanMode;
import com.taobao.accs.ACCSManager;
import com.taobao.accs.IAppReceiver;
import com.taobao.accs.ILoginInfo;
import com.ut.device.UTDevice;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so the preferences file and the two static addresses are the only shared
 * state, and no instance is needed.
 */
public class SwanManager {
    /**
     * Tag passed to every Logger call in this class.
     */
    static final String logTag = SwanManager.class.getSimpleName();

    /**
     * Returned by getAppkey when init has never stored a key.
     */
    private static final int defaultAppKey = 0;
    private static final String emptyString = "";
    /**
     * Name of the preferences file opened by every getter and setter in this class; it is public
     * so other code can open the same file.
     */
    public static final String sdkPrefsName = "SwanSDK";
    private static final String appkeyPref = "appkey";
    private static final String channelIdPref = "channelId";
    private static final String aliasPref = "alias";
    private static final String defaultChannelId = "swansdk";
    private static final String commonAppKey = "YOUR_WSG_APP_KEY";
    /**
     * These keys are public so the stored key and log-server address can be read outside this
     * class.
     */
    public static final String wsgKeyPref = "wsg_key";
    public static final String logServerUrlKey = "log_server_url";
    /**
     * Set by setLogServerURL; when it is non-null and non-empty, bindApp stores it instead of
     * logServerUrl.
     */
    private static String logServerUrlOverride = null;

    /**
     * 上报到 Swan-Log-Server 的地址
     **/
    private static String logServerUrl = "http://log.report-server.example:8090";

    /**
     * 初始化 Swan自己维护的SDK 相关的信息。 1. App，Channel Id。 2. WSG Key。 3. Log Server 地址。
     */
    public static void init(Context context, long appKey, String channelId, String wsgKey, String logServerUrl) {
        // Stores all four values in one commit; an exception thrown here, for example from a null
        // context, is logged and swallowed, so the caller gets no error signal.
        try {
            Logger.debug(context, logTag, "Start to init SwanSDK, appkey=%d, channelId=%s.", appKey, channelId);
            // MODE_MULTI_PROCESS lets other processes of the app re-read the file; every getter
            // here opens it the same way.
            SharedPreferences.Editor editor = context.getSharedPreferences(sdkPrefsName, context.MODE_MULTI_PROCESS)
                    .edit();
            editor.putLong(appkeyPref, appKey);
            editor.putString(channelIdPref, channelId);
            editor.putString(wsgKeyPref, wsgKey);
            editor.putString(logServerUrlKey, logServerUrl);
            // commit writes synchronously, so the values can be read as soon as init returns and
            // before ACCSManager.bindApp runs.
            editor.commit();
        } catch (Exception e) {
            Logger.error(logTag, e, "Failed to init SwanSDK.");
        }
    }

    /**
     * Returns the app key saved by init, or 0 if none was saved.
     */
    public static long getAppkey(Context context) {
        return context.getSharedPreferences(sdkPrefsName, context.MODE_MULTI_PROCESS).getLong(appkeyPref, defaultAppKey);
    }


    /**
     * Returns the saved channel id, or the default swansdk before init has run.
     */
    public static String getChannelId(Context context) {
        return context.getSharedPreferences(sdkPrefsName, context.MODE_MULTI_PROCESS).getString(channelIdPref,
                defaultChannelId);
    }

    /**
     * 上报到 Swan-Log-Server 的抽象展示
     *
     * @param context 当前Android 进程的context
     * @param slsPath 上报到 Swan-Log-Server 的 path 部分
     * @param slsData 上报到 Swan-Log-Server 的请求数据，会被转换为请求参数
     */
    private static void postReport(Context context, String slsPath, Object slsData) {
        SharedPreferences preferences = context.getSharedPreferences(sdkPrefsName, Context.MODE_MULTI_PROCESS);
        String reportUrl = null;
        try {
            // The stored address is used as a prefix, so init must run first; before that the
            // prefix is empty and the URL is the path alone.
            reportUrl = preferences.getString(logServerUrlKey, emptyString) + slsPath;
            final String finalReportUrl = reportUrl;
            // The bean's fields become request parameters; a failure here is caught below and the
            // report is dropped.
            HashMap<String, Object> param = MapUtil.entity2Map(slsData);
            // The request is asynchronous: this method returns at once, and the handler only logs
            // the outcome, so nothing reaches the caller.
            AsyncHttpUtil.getJson(context, finalReportUrl, param, getClient(context), new JsonResponseHandler() {
                @Override
                public void onSuccess(JSONObject response, int statusCode, String message) {
                    Logger.debug(context, logTag, "Success to report to " + "Swan-Log-Server, url=%s.", finalReportUrl);
                }

                @Override
                public void onFailure(JSONObject errorResponse, int statusCode, String errorMsg, Throwable error) {
                    Logger.error(logTag, "Failed to report to Swan-Log-Server, url=%s.", finalReportUrl);
                }
            });
        } catch (Exception e) {
            // reportUrl may still be null here if reading the preference failed.
            Logger.error(logTag, e, "Failed to report to Swan-Log-Server, url=%s.", reportUrl);
        }
    }

    /**
     * Returns null for a null context; otherwise returns the device id from TelephonyManager,
     * which needs the phone-state permission.
     */
    public static String getIMEI(Context context) {
        if (context == null) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * Builds a fresh Client on each call from the stored app key, channel id and alias plus device
     * data, and postReport sends it with every report.
     */
    public static Client getClient(Context context) {
        Client cl = new Client();

        cl.appKey = getAppkey(context);
        cl.os = "android";
        cl.ver = "1.1";
        cl.dt = UTDevice.getUtdid(context);
        cl.ttid = getChannelId(context);
        cl.userAlias = getUserId(context);
        cl.imei = SwanManager.getIMEI(context);
        try {
            // apiVer is the app's versionCode as text, so 12 becomes "12"; if the package lookup
            // fails, apiVer is left unset and the stack trace is printed.
            cl.apiVer = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Stamped when the Client is built, so each report carries the moment it was prepared.
        cl.appTime = System.currentTimeMillis();
        cl.brand = Build.BRAND;
        cl.model = Build.MODEL;
        return cl;
    }

    /**
     * 上报取消注册信息
     */
    public static void reportDisRegister(Context context, String sdkToken) {
        postReport(context, ReportPath.disregisterPath, new DisregisterRequestDataBean(getAppkey(context), sdkToken));
    }

    /**
     * 上报应用和注册信息到 Swan-Log-Server，即记录设备信息。
     *
     * @param context  当前Android 进程的context
     * @param sdkToken sdk完成注册后分配的token信息
     */
    public static void reportBindApp(Context context, String sdkToken) {
        // Called from the onBindApp callback, with the device utdid as the token.
        postReport(context, ReportPath.registerPath, new RegisterRequestDataBean(getAppkey(context), sdkToken));
    }


    public static void reportMsgArrive(Context context, long msgId, int type, String msgTag) {
        postReport(context, ReportPath.msgArrivePath,
                new MsgArriveRequestDataBean(getAppkey(context), msgId, type, msgTag));
    }

    public static void reportMsgOp(Context context, long msgId, int type, Map<String, String> param) {
        // The tag defaults to an empty string: a param map {Job_Tag=promo} gives promo, while a
        // null map or a map without Job_Tag gives the empty string.
        String statisticsTag = emptyString;
        if (param != null) {
            statisticsTag = param.get("Job_Tag") == null ? emptyString : param.get("Job_Tag");
        }
        postReport(context, ReportPath.msgOpPath, new MsgOpRequestDataBean(getAppkey(context), msgId, type, statisticsTag));
    }

    /**
     * 上报当前用户信息。即别名。
     *
     * @param context  当前Android 进程的context
     * @param userName 用户信息
     */
    public static void reportBindUser(Context context, String userName) {
        postReport(context, ReportPath.setAliasPath,
                new BindRequestDataBean(getAppkey(context), UTDevice.getUtdid(context), userName));
    }

    // 和 reportBindUser 相对应。
    public static void reportUnbindUser(Context context, String userName) {
        // unbindUser passes the alias it read before removing it, so the server gets the name
        // being unbound.
        postReport(context, ReportPath.removeAliasPath,
                new UnBindRequestDataBean(getAppkey(context), UTDevice.getUtdid(context), userName));
    }

    /**
     * 指定用户名进行绑定。内部封装了对 {@link com.taobao.accs.ACCSManager} 的绑定操作，保证调用之后，实际绑定的用户也会变化。
     *
     * @param context  当前Android 进程的context
     * @param userInfo 用户信息
     */
    public static void bindUser(Context context, String userInfo) {
        // The order is bind in ACCS, report, then save the alias. The report's Client header is
        // built before the save, so its userAlias is the alias stored earlier, which is empty on
        // the first bind.
        ACCSManager.bindUser(context, userInfo);
        reportBindUser(context, userInfo);
        // getUserId and getClient read this saved alias later.
        context.getSharedPreferences(sdkPrefsName, context.MODE_MULTI_PROCESS).edit().putString(aliasPref, userInfo)
                .commit();
    }

    /**
     * Returns the last alias saved by bindUser, or an empty string if none was saved or unbindUser
     * has removed it.
     */
    public static String getUserId(Context context) {
        return context.getSharedPreferences(sdkPrefsName, context.MODE_MULTI_PROCESS).getString(aliasPref, emptyString);
    }

    public static void unbindUser(Context context) {
        ACCSManager.unbindUser(context);
        // This must run before the remove below; with the two swapped, an empty user name would be
        // reported.
        reportUnbindUser(context, getUserId(context));
        context.getSharedPreferences(sdkPrefsName, context.MODE_MULTI_PROCESS).edit().remove(aliasPref).commit();
    }

    public static void setDebug(Context context, Boolean isDebug) {
        Logger.setIsLogDebug(context, isDebug);
    }

    /**
     * 和
     * {@link com.taobao.accs.ACCSManager#bindApp}
     * 具有相同的功能。
     */
    public static void bindApp(Context context, String appKey, String ttid, final ISwanAppReceiver receiver) {
        // Preferences are written before ACCSManager.bindApp, so the address and app key already
        // exist when its onBindApp callback reports.
        CommonManager.init(context, commonAppKey);
        // Uses the address chosen by setMode unless setLogServerURL gave a non-empty override.
        String url = SwanManager.logServerUrl;
        if (logServerUrlOverride != null && logServerUrlOverride.length() > 0)
            url = logServerUrlOverride;
        // appKey must be a decimal string; otherwise Long.valueOf throws NumberFormatException,
        // which reaches the caller before init and the ACCS binding run.
        init(context, Long.valueOf(appKey), ttid, commonAppKey, url);
        ACCSManager.bindApp(context, appKey, ttid, createAppReceiver(context, receiver));
    }

    /**
     * Adapter passed to ACCSManager that forwards each callback unchanged to receiver; receiver is
     * only dereferenced when a callback arrives, so it must be non-null by then.
     */
    private static IAppReceiver createAppReceiver(Context context,final ISwanAppReceiver receiver) {
        return new IAppReceiver() {
            @Override
            public void onUnbindUser(int errorCode) {
                receiver.onUnbindUser(errorCode);
            }

            @Override
            public void onUnbindApp(int errorCode) {
                receiver.onUnbindApp(errorCode);
            }

            @Override
            public String getService(String serviceId) {
                // Return values pass straight back to ACCS, including null.
                return receiver.getService(serviceId);
            }

            @Override
            public Map<String, String> getAllServices() {
                return receiver.getAllServices();
            }

            @Override
            public void onSendData(String dataId, int errorCode) {
                receiver.onSendData(dataId, errorCode);
            }

            @Override
            public void onData(String userId, String dataId, byte[] data) {
                receiver.onData(userId, dataId, data);
            }

            @Override
            public void onBindUser(String userId, int errorCode) {
                receiver.onBindUser(userId, errorCode);
            }


            @Override
            public void onBindApp(int errorCode) {
                // The app's receiver is told first, and then the bind is reported with the utdid
                // as the token, for any errorCode.
                receiver.onBindApp(errorCode);
                reportBindApp(context, getUtdid(context));
            }
        };
    }


    /**
     * 和
     * {@link com.taobao.accs.ACCSManager#bindApp}
     * 具有相同的功能。
     */
    public static void bindApp(Context context, String appKey, String appSecret, String ttid, final ISwanAppReceiver receiver) {
        // Differs from the other overload only by passing appSecret to ACCSManager.bindApp; the
        // setup steps are the same.
        CommonManager.init(context, commonAppKey);
        String url = SwanManager.logServerUrl;
        if (logServerUrlOverride != null && logServerUrlOverride.length() > 0)
            url = logServerUrlOverride;
        init(context, Long.valueOf(appKey), ttid, commonAppKey, url);
        ACCSManager.bindApp(context, appKey, appSecret, ttid, createAppReceiver(context, receiver));
    }

    @Deprecated
    public static void unbindApp(Context context) {
        // Only unbinds in ACCS; the stored preferences and alias are kept.
        ACCSManager.unbindApp(context);
    }

    /**
     * Wraps info in an ACCS ILoginInfo whose getters each call the matching getter on info when
     * ACCS asks, so later changes in info are seen.
     */
    public static void setLoginInfoImpl(Context context, final ISwanLoginInfo info) {
        ACCSManager.setLoginInfoImpl(context, new ILoginInfo() {
            @Override
            public boolean getCommentUsed() {
                return info.getCommentUsed();
            }

            @Override
            public String getUserId() {
                return info.getUserId();
            }

            @Override
            public String getSsoToken() {
                return info.getSsoToken();
            }

            @Override
            public String getSid() {
                return info.getSid();
            }

            @Override
            public String getNick() {
                return info.getNick();
            }

            @Override
            public String getHeadPicLink() {
                return info.getHeadPicLink();
            }

            @Override
            public String getEcode() {
                return info.getEcode();
            }
        });
    }


    /**
     * Every case passes the same value 3 to ACCSManager.setMode; the modes differ only in the
     * log-server address, and TEST also turns on debug logging.
     */
    public static void setMode(Context context, SwanMode mode) {
        switch (mode) {
            case TEST:
                ACCSManager.setMode(context, 3);
                // This sets only the static address, which reaches preferences at the next
                // bindApp; a non-empty override from setLogServerURL still wins.
                logServerUrl = "http://smoke.staging-server.example:9357";
                setDebug(context, true);
                break;
            case PREVIEW:
                ACCSManager.setMode(context, 3);
                logServerUrl = "http://preview.staging-server.example:8072";
                break;
            case ONLINE:
                ACCSManager.setMode(context, 3);
                logServerUrl = "http://log.report-server.example:8090";
                break;
            // Any other mode falls back to the same settings as ONLINE.
            default:
                ACCSManager.setMode(context, 3);
                logServerUrl = "http://log.report-server.example:8090";
                break;
        }
    }

    public static String getUtdid(Context context) {
        return UTDevice.getUtdid(context);
    }

    /**
     * Both service calls pass straight to ACCSManager, with no report and no stored state.
     */
    public static void bindService(Context context, String serviceId) {
        ACCSManager.bindService(context, serviceId);
    }

    public static void unbindService(Context context, String serviceId) {
        ACCSManager.unbindService(context, serviceId);
    }

    /**
     * Takes effect only at the next bindApp; null or empty brings back the address chosen by
     * setMode.
     */
    public static void setLogServerURL(String url) {
        logServerUrlOverride = url;
    }

}
