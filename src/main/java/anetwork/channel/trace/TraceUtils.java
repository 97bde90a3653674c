/*
 * Decides whether a request should be traced or colored, based on the TraceConfig switches. It
 * also writes trace records to an optional trace-log class reached by reflection. The first call
 * to writeTraceLog or getParamsMap looks up both methods once. If the class or a method is absent,
 * that reference stays null, and later calls then do nothing or return null.
 */
package anetwork.channel.trace;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;

public final class TraceUtils {
    private static final String	 TAG                = "ANet.TraceUtils";
    private final static String	  METHOD_GET_PARAMS  = "getEagleEyeParamsMap";
    private final static String	  METHOD_WRITE       = "write";
    /**
     * Both methods are static and are invoked with a null receiver.
     */
    private static Method	        writeMethod        = null;
    private static Method	        getParamsMethod    = null;
    /**
     * Cleared after the first lookup whether or not it succeeded, so a missing class is never
     * searched for again.
     */
    private static boolean	       isFirst            = true;

    private static TraceConfig																		traceConfig	= TraceConfig.getInstance();

	private TraceUtils() {}

	public static boolean isValidTrace(TraceRecord traceRecord) {
		return traceRecord != null && StringUtils.isNotBlank(traceRecord.url);
	}

	public static boolean isNeedTrace(TraceRecord traceRecord) {
		boolean isNeed = false;
		
		if (traceConfig.isTraceOpen()) {
			// A null record is never traced, even when the switch is on.
			isNeed = traceRecord != null && traceRecord.isMatchHost;
		}

		return isNeed;
	}

	public static boolean isNeedColor(String host) {
		boolean isNeed = false;

		// Host matching ignores case. Blank hosts, or an empty configured host set, give false.
		if (traceConfig.isColorOpen() && traceConfig.isMatchColorHost(host)) {
			isNeed = true;
		}

		return isNeed;
	}

	public static void trace(TraceRecord record) {
		if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
			TBSdkLog.d(TAG, "[TraceRecord] ---   " + record);
        }

		// Only records with a non-null, non-blank url reach the log, under the "MTOP" category.
		// statusCode goes in under "responseCode", and the bodies are passed as raw bytes.
		if (TraceUtils.isValidTrace(record)) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("url", record.url);
			data.put("requestHeaders", record.requestHeaders);
			data.put("requestBody", record.requestBody);
			data.put("responseCode", record.statusCode);
			data.put("responseHeaders", record.responseHeaders);
			data.put("responseBody", record.responseBody);
			TraceUtils.writeTraceLog("MTOP", data);
		}
	}

	public static void writeTraceLog(String categary, Map<String, Object> data) {
		if (isFirst && writeMethod == null) {
            getTraceLogMethod();
        }

		if (writeMethod != null) {
			try {
				writeMethod.invoke(null, categary, data);
			} catch (Throwable e) {
				TBSdkLog.w(TAG, "invoke write(String,Map<String,Object>) error --" + e.toString());
			}
		}
	}

	public static Map<String, String> getParamsMap() {
		if (isFirst && getParamsMethod == null) {
            getTraceLogMethod();
        }

		Map<String, String> params = null;

		if (getParamsMethod != null) {
			try {
				// Stays null when the method was not found or the call throws.
				params = (Map<String, String>) getParamsMethod.invoke(null, (Object[]) null);
			} catch (Throwable e) {
				TBSdkLog.w(TAG, "invoke getEagleEyeParamsMap() error --" + e.toString());
			}
		}

		return params;
	}

	/**
	 * Using reflection to gain access to the TraceLog's method
	 */
	private static void getTraceLogMethod() {
		ClassLoader classLoader = TraceUtils.class.getClassLoader();

		try {
			Class<?> clazz = classLoader.loadClass("com.taobao.tao.log.trace.TraceLog");
			if (clazz != null) {
				// If write is found but the second method is not, writeMethod stays set while
				// getParamsMethod stays null, so writing still works.
				writeMethod = clazz.getDeclaredMethod(METHOD_WRITE, String.class, Map.class);
				getParamsMethod = clazz.getDeclaredMethod(METHOD_GET_PARAMS, (Class[]) null);
			}
		} catch (ClassNotFoundException e) {
			TBSdkLog.w(TAG, "[getTraceLogMethod]  can't load class [com.taobao.tao.log.trace.TraceLog]");
		} catch (NoSuchMethodException e) {
			TBSdkLog.w(TAG, "[getTraceLogMethod]  can't get method ." + e);
		} catch (Throwable e) {
		}

		isFirst = false;
	}
}
