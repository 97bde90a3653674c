package anetwork.channel.trace;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;

/**
 * Universal configuration for network trace
 */
public class TraceConfig {
	private static final String		TAG				= "ANet.TraceConfig";
	/**
	 * Double-checked lazy init; volatile keeps a half-built instance from being seen by another
	 * thread.
	 */
	private static volatile TraceConfig traceConfig		= null;

	/**
	 * All state is static, so every TraceConfig reference shares the same switches and host sets.
	 */
	private static boolean traceOpen	= false;
	private static boolean colorOpen	= false;
	private static Set<String> traceHosts	= Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private static Set<String> colorHosts	= Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private TraceConfig(){}

	public static TraceConfig getInstance() {
	    if (traceConfig == null) {
	        synchronized (TraceConfig.class) {
	            if (traceConfig == null) {
		            traceConfig = new TraceConfig();
	            }
            }
		}

		return traceConfig;
	}

	/**
	 * Whether the tracing is open
	 */
	public boolean isTraceOpen() {
		return traceOpen;
	}

	/**
	 * Set the tracing switch, switch off to the tracking host's configuration is cleared.
	 * 
	 * @return TraceConfig
	 */
	public TraceConfig setTraceOpen(boolean traceOpen) {
		TraceConfig.traceOpen = traceOpen;

		if (traceOpen == false) {
			traceHosts.clear();
		}

		TBSdkLog.d(TAG, "[setTraceOpen] traceOpen=" + traceOpen);
		return this;
	}

	/**
	 * Whether to open color
	 */
	public boolean isColorOpen() {
		return colorOpen;
	}

	/**
	 * Set the color switch, turn off the color of the host will be cleared
	 * 
	 * @return TraceConfig
	 */
	public TraceConfig setColorOpen(boolean colorOpen) {
		TraceConfig.colorOpen = colorOpen;

		if (colorOpen == false) {
			colorHosts.clear();
		}

		TBSdkLog.d(TAG, "[setColorOpen] colorOpen=" + colorOpen);
		return this;
	}

	/**
	 * Returns the live shared set, so callers' changes alter matching directly.
	 */
	public Set<String> getTraceHosts() {
		return traceHosts;
	}

	public Set<String> getColorHosts() {
		return colorHosts;
	}

	/**
	 * Configuring information about the need for color host
	 * 
	 * @return TraceConfig
	 */
	public TraceConfig setColorHosts(Set<String> colorHosts) {
		if (colorHosts != null) {
			for (String host : colorHosts) {
				if (StringUtils.isNotBlank(host)) {
					TraceConfig.colorHosts.add(host.toLowerCase());
				}
			}

			TBSdkLog.d(TAG, "[setColorHosts] colorHosts=" + colorHosts);
		}

		return this;
	}

	/**
	 * Configure the information that needs to be tracked
	 * 
	 * @return TraceConfig
	 */
	public TraceConfig setTraceHosts(Set<String> traceHosts) {
		if (traceHosts != null) {
			for (String host : traceHosts) {
				if (StringUtils.isNotBlank(host)) {
					TraceConfig.traceHosts.add(host.toLowerCase());
				}
			}

			TBSdkLog.d(TAG, "[setTraceHosts] traceHosts=" + traceHosts);
		}

		return this;
	}

	/**
	 * Exact, case-insensitive match only; a blank host or an empty set gives false. It does not
	 * check the color switch.
	 */
	public boolean isMatchColorHost(String host) {
		boolean isMatch = false;
		
		if (StringUtils.isNotBlank(host)) {
			if (colorHosts.isEmpty()) {
				return isMatch;
            }

			isMatch = colorHosts.contains(host.toLowerCase());
		}

		return isMatch;
	}

	/**
	 * Exact, case-insensitive match only; a blank host or an empty set gives false. It does not
	 * check the trace switch.
	 */
	public boolean isMatchTraceHost(String host) {
		boolean isMatch = false;
		if (StringUtils.isNotBlank(host)) {
			if (traceHosts.isEmpty()) {
				return isMatch;
            }

			isMatch = traceHosts.contains(host.toLowerCase());
		}

		return isMatch;
	}
}
