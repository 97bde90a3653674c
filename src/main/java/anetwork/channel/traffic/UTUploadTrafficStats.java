/*
 * Sends a TrafficStatsDO to the AppMonitor statistics API as one data point per host. The
 * constructor registers the monitor point with date, bizId, isBackground and host dimensions plus
 * a size measure. upload regroups the flat counter keys by their first two parts. It then commits
 * each host's byte count with the record's date.
 */
package anetwork.channel.traffic;

import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;

/**
 * 使用UT上传流量统计结果类
 */
public class UTUploadTrafficStats implements TrafficStatistics.IUploadTrafficStats {
	private static final String	TAG	                     = "ANet.UTUploadTrafficStats";
	private static final String	MODULE	                 = "NetworkSDK";
	private static final String	MONITOR_POINT	         = "TrafficStats";
	private static final String	DIMENSION_DATE	         = "date";
	private static final String	DIMENSION_BIZID	         = "bizId";
	private static final String	DIMENSION_ISBACKGROUND	 = "isBackground";
	private static final String	DIMENSION_HOST	         = "host";
	private static final String	MEASURE_SIZE	         = "size";
	private static final String SEPERATOR_DOLLAR = "\\$";
	public UTUploadTrafficStats() {
		registerAppMonitor();
	}

	/*
	 * upload network traffic statistics
	 */
	@Override
	public void upload(TrafficStatistics.TrafficStatsDO trafficStatsDO) {
        TBSdkLog.d(TAG, "[upload] called");
		// Null or invalid records, meaning a blank date or no counters, are dropped without
		// sending.
		if (trafficStatsDO != null && trafficStatsDO.isValid()) {
			Map<String, Map<String, Long>> uploadData = parseTrafficStats(trafficStatsDO);
			for (Map.Entry<String, Map<String, Long>> entry : uploadData.entrySet()) {
				String[] bizItems = StringUtils.splitString(entry.getKey(), SEPERATOR_DOLLAR);
				// The group key is split back into bizId and background flag; a key that yields
				// fewer than two parts is skipped.
				if (bizItems != null && bizItems.length >= 2) {
					// bizItems[0] = bizid , bizItems[1] = isBackground
					Map<String, Long> hostStats = entry.getValue();
					if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
						StringBuilder builder = new StringBuilder("[upload] ");
						builder.append("module=").append(MODULE);
						builder.append(", monitorPoint=").append(MONITOR_POINT);
						builder.append(", date=").append(trafficStatsDO.getDataStr());
						builder.append(", bizId=").append(bizItems[0]);
						builder.append(", isBackground=").append(bizItems[1]);
						builder.append(", hostStats=").append(hostStats);
						TBSdkLog.d(TAG, builder.toString());
					}
					// The try covers the whole host loop, so a failure drops the remaining hosts
					// of this group, but later groups are still sent.
					try {
						for (Map.Entry<String, Long> entry2 : hostStats.entrySet()) {
							Map<String, String> demensions = new HashMap<String, String>();
							demensions.put(DIMENSION_DATE, trafficStatsDO.getDataStr());
							demensions.put(DIMENSION_BIZID, bizItems[0]);
							demensions.put(DIMENSION_ISBACKGROUND, bizItems[1]);
							demensions.put(DIMENSION_HOST, entry2.getKey());

							DimensionValueSet dimensionValeus = DimensionValueSet.create();
							dimensionValeus.setMap(demensions);

							// Each host becomes its own commit, with the byte count converted to
							// double as the size measure.
							AppMonitor.Stat.commit(MODULE, MONITOR_POINT, dimensionValeus, (double)entry2.getValue());
						}
					} catch (Throwable e) {
						TBSdkLog.w(TAG, "[upload]upload traffic Stats error." + e.toString());
					}
				}
			}
		}
	}

	/**
	 * 将保存的统计数据 转换成UT 上传需要的格式
	 * 
	 * <p>
	 * 例如：原始数据 Map<a$b$c ,value> a: bizid b:后台标志 0/1
	 * c：域名地址 value：流量大小（单位：byte） 保存的数据：a$b$c，1024 b$c$d,1024 需要转换成：Map<a$b, Map<c,
	 * value>> 的格式
	 * 
	 * @return Map<"0$1", <"www.taobao.com", 10000>>
	 */
	private Map<String, Map<String, Long>> parseTrafficStats(TrafficStatistics.TrafficStatsDO trafficStatsDO) {
		Map<String, Map<String, Long>> bizIdStats = new HashMap<String, Map<String, Long>>();
		for (Map.Entry<String, Long> entry : trafficStatsDO.bizIdDomainStats.entrySet()) {
			String[] keyItems = StringUtils.splitString(entry.getKey(), SEPERATOR_DOLLAR);
			// Keys with fewer than three parts are ignored, and parts after the third are dropped.
			// For example, "1$0$h1"=1024 and "1$0$h2"=2048 become group "1$0" holding both hosts,
			// while "2$1$h1" forms its own group.
			if (keyItems != null && keyItems.length >= 3) {
				String bizIdKey = StringUtils.concatStr2LowerCase(keyItems[0], keyItems[1]);
				Map<String, Long> hostsStats = bizIdStats.get(bizIdKey);
				// A new inner map is created the first time a group is seen and put back each
				// time, so later hosts join the same map.
				if (hostsStats == null) {
                    hostsStats = new HashMap<String, Long>();
                }
				hostsStats.put(keyItems[2], entry.getValue());
				bizIdStats.put(bizIdKey, hostsStats);
			}
		}

		return bizIdStats;
	}

	/**
	 * 注册上传流量统计信息UT功能
	 */
	private void registerAppMonitor() {
		// Registration failures are only logged; commits are still attempted later.
		try {
			DimensionSet dimensions = DimensionSet.create();
			dimensions.addDimension(DIMENSION_DATE).addDimension(DIMENSION_BIZID).addDimension(DIMENSION_ISBACKGROUND).addDimension(
			        DIMENSION_HOST);

			MeasureSet measures = MeasureSet.create();
			measures.addMeasure(MEASURE_SIZE);

			AppMonitor.register(MODULE, MONITOR_POINT, measures, dimensions);
		} catch (Throwable e) {
			TBSdkLog.e(TAG, "[registerAppMonitor] register appmonitor error  ---" + e.toString());
		}
	}
}
