/*
 * Builds the data attached to network statistics and error reports. Error type codes are negative
 * and counted down from an offset of -200. getArgsMap collects the message, an optional stack
 * trace, the proxy state and, when given, request settings into string pairs. getLocalDnsIp
 * resolves a host through the system resolver, and getDnsInfo reads the device's configured DNS
 * servers.
 */
package anetwork.channel.statist;

import anetwork.channel.entity.RequestConfig;
import anetwork.channel.http.NetworkStatusHelper;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mtopsdk.common.util.StackTraceUtil;

/**
 * Codes are built as offset minus a step, e.g. TYPE_HTTPDNS_EXCEPTION = -200 - 1 = -201 and
 * TYPE_UNCAUGHT_EXCEPTION = -200 - 99 = -299. TYPE_SPDY_DEGRADE is the one code set directly, to
 * -9001.
 */
public class StatisticsUtil {
    /**
     * TYPE 网络库-200以内为mtop，200以上为网络库
     */
    public final static int TYPE_OFFSET = -200;
    /**
     * 获取HTTPDNS错误
     */
    public final static int TYPE_HTTPDNS_EXCEPTION = TYPE_OFFSET - 1;
    /**
     * SPDY连接错误
     */
    public final static int TYPE_CONN_EXCEPTION = TYPE_OFFSET - 2;
    /**
     * SPDY连接超时
     */
    public final static int TYPE_CONNECT_TIMEOUT_EXCEPTION = TYPE_OFFSET - 3;
    /**
     * SPDY socket超时
     */
    public final static int TYPE_SOCKET_TIMEOUT_EXCEPTION = TYPE_OFFSET - 4;
    /**
     * HTTPS错误
     */
    public final static int TYPE_HTTPS_EXCEPTION = TYPE_OFFSET - 5;
    /**
     * SPDY内部错误
     */
    public final static int TYPE_SPDY_INNER_EXCEPTION = TYPE_OFFSET - 21;
    /**
     * INDICATE_REQUEST_GOAWAY
     */
    public final static int TYPE_SPDY_SESSION_RESET_STREAM = TYPE_OFFSET - 22;
    /**
     * ssl 降级
     */
    public final static int TYPE_SPDY_DEGRADE = -9001;
    /**
     * SSL 降级 SSL影响服务
     */
    public final static int TYPE_SPDY_SSL_DEGRADE = TYPE_OFFSET - 23;
    /**
     * 远程调用异常
     */
    public final static int TYPE_REMOTE_CALL_EXCEPTION = TYPE_OFFSET - 31;
    /**
     * 远程调用异常 包括：远程binder死掉和系统异常
     */
    public final static int TYPE_REMOTE_SERVICE_EXCEPTION = TYPE_OFFSET - 32;

    /**
     * 获取request请求头错误
     */
    public final static int TYPE_GET_REQUEST_HEADER_EXCEPTION = TYPE_OFFSET - 41;

    /**
     * HttpAdapter 中ncache初始化时 由于appcontext=null导致的空指针异常
     */
    public final static int TYPE_NCACHE_NPE = TYPE_OFFSET - 51;

    /**
     * 本地证书push或pull解析错误
     */
    public final static int TYPE_CERIFICATE_EXCEPTION = TYPE_OFFSET - 61;

    /**
     * 阻塞同步接口
     */
    public final static int TYPE_SYNC_API = TYPE_OFFSET - 62;

    /**
     * 未捕获异常
     */
    public final static int TYPE_UNCAUGHT_EXCEPTION = TYPE_OFFSET - 99;

    /**
     * 网络库统计模块
     */
    public static final String NET_STATS_MODULE = "networkPrefer";
    /**
     * 网络库统计点
     */
    public static final String NET_STATS_MONITOR_POINT = "network";

    /**
     * 网络库统计监控模块
     */
    public static final String NET_EXCEPTION_MONITOR_POINT = "NetworkError";


    /**
     * 获取统计参数字典
     */
    public static Map<String, String> getArgsMap(final String errorMsg, final Throwable throwable) {
        // Same as the three-argument form with no request config, so only the message, stack and
        // proxy entries are filled.
        return getArgsMap(errorMsg, throwable, null);

    }


    /**
     * 获取统计参数字典
     */
    public static Map<String, String> getArgsMap(final String errorMsg, final Throwable throwable, RequestConfig config) {
        Map<String, String> sArgs = new HashMap<String, String>();
        // Every failure while filling is swallowed, so the caller always gets a map, possibly
        // missing the entries after the failing step.
        try {
            // Stored even when errorMsg is null, since HashMap accepts null values.
            sArgs.put("errorMsg", errorMsg);
            if (throwable != null) {
                sArgs.put("exceptionStack", StackTraceUtil.getStackTrace(throwable));
            }
            // Booleans are encoded as "1"/"0" strings.
            sArgs.put("isIPProxy", NetworkStatusHelper.isProxy() ? "1" : "0");
            sArgs.put("proxyType", NetworkStatusHelper.getProxyType());
            if (config != null) {
                sArgs.put("protocolType", String.valueOf(config.getConnType()));
                sArgs.put("isSSL", config.isSsl() ? "1" : "0");
                // "1" when the config carries DNS info, "0" when that info is null.
                sArgs.put("isDNS", String.valueOf(config.getDnsInfo() == null ? "0" : "1"));
                sArgs.put("port", config.getPort());
                sArgs.put("bizId", String.valueOf(config.getBizId()));
            }

        } catch (Throwable e) {
               /* do nothing*/
        }
        return sArgs;
    }

    /**
     * 获取域名的本地dns
     */
    public static String getLocalDnsIp(String host) {
        String ip = null;
        try {
            // Goes through the system resolver, which may block on the network; any failure is
            // printed and null is returned.
            InetAddress addr = InetAddress.getByName(host);
            ip = addr.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ip;

    }

    /**
     * 获取手机dns列表
     */
    public static ArrayList<String> getDnsInfo() {
        ArrayList<String> dnsList = null;
        try {
            // SystemProperties is not public API, so it is reached by reflection. If the class or
            // its get(String) method cannot be found, dnsList is still null and null is returned.
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");

            Method method = SystemProperties.getMethod("get", new Class[]{String.class});
            dnsList = new ArrayList<String>();
            for (final String name : new String[]{"net.dns1", "net.dns2", "net.dns3", "net.dns4",}
                    ) {
                // The method is static, so invoke takes a null receiver. Null, empty and repeated
                // values are skipped, e.g. equal net.dns1 and net.dns2 give one entry.
                final String value = (String) method.invoke(null, name);
                if (value != null && !"".equals(value) && !dnsList.contains(value)) {
                    dnsList.add(value);
                }
            }
        } catch (Throwable e) {
            // A failure during the loop returns the entries gathered so far.
            e.printStackTrace();
        }
        return dnsList;

    }


}
