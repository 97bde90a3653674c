/*
 * Accumulates traffic bytes per bizId, background flag and domain in a static map of atomic
 * counters. It also counts requests so that TrafficStatistics persists every
 * PERSIST_TRAFFIC_THRESHOLD of them. Because reset swaps in a new map, code holding the old
 * reference keeps reading the old counters.
 */
package anetwork.channel.traffic;

import anetwork.channel.http.NetworkSdkSetting;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import mtopsdk.common.util.StringUtils;

/**
 * 流量统计管理类
 * <p>
 * 按 bizId$isBackground$domain 为键累计流量，reset() 会创建新的统计表而不是清空原表。
 * <p>
 * 用法如下：
 * <p>
 * TrafficStatsManager.addAndGet(bizId, isBackgroundRequest, domain, trafficSize);
 */
public final class TrafficStatsManager {

	private static ConcurrentHashMap<String, TrafficStatsEntity>	trafficStatsMap	 = new ConcurrentHashMap<String, TrafficStatsEntity>();
	private static AtomicLong	                                 	requestCounter	 = new AtomicLong(0L);

	/**
	 * @return the current流量大小
	 */
	public static long addAndGet(int bizId, int isBackground, String domain, long trafficSize) {
	    if(!StringUtils.isBlank(domain)){
                String key = StringUtils.concatStr2LowerCase(String.valueOf(bizId),String.valueOf(isBackground), domain);
                // putIfAbsent makes the first add create the counter holding trafficSize and
                // return it, while later adds hit the existing counter: for example, 100 then 50
                // returns 150. A blank domain records nothing and returns trafficSize unchanged.
                TrafficStatsEntity trafficStats = trafficStatsMap.putIfAbsent(key, new TrafficStatsEntity(trafficSize));
                if (trafficStats != null) {
                        trafficSize = trafficStats.addAndGet(trafficSize);
                }
            }
	    return trafficSize;
	}

	/**
	 * @param key bizId+"$"+isBackground+"$"+domain
	 * @return the current流量大小
	 */
	public static long addAndGet(String key, long trafficSize) {
	    if(!StringUtils.isBlank(key)){
    		// Works like the overload above but takes a ready-made key; recovery uses it to add
    		// saved totals back in.
    		TrafficStatsEntity trafficStats = trafficStatsMap.putIfAbsent(key, new TrafficStatsEntity(trafficSize));
    		if (trafficStats != null) {
                trafficSize = trafficStats.addAndGet(trafficSize);
            }
		}
		return trafficSize;
	}

	/**
	 * 计算网络数量，每经过TrafficStatistics.PERSIST_TRAFFIC_THRESHOLD个请求就持久化一下
	 */
	public static void count() {
		long counter = requestCounter.incrementAndGet();
		// With the default threshold of 30, persistence runs on requests 30, 60, 90 and so on, and
		// only once the statistics object exists.
		if (counter % TrafficStatistics.PERSIST_TRAFFIC_THRESHOLD == 0 && NetworkSdkSetting.trafficStatistics != null) {
		    NetworkSdkSetting.trafficStatistics.persistTrafficStats();
		}
	}

	/**
	 * 重置流量统计数据
	 */
	public static void reset() {
		trafficStatsMap = new ConcurrentHashMap<String, TrafficStatsEntity>();
	}

	public static ConcurrentHashMap<String, TrafficStatsEntity> getTrafficStatsMap() {
		return trafficStatsMap;
	}

	/**
	 * Wraps an AtomicLong so that concurrent adds for the same key never lose updates.
	 */
	static class TrafficStatsEntity {
		public AtomicLong mSize	= null;

		public TrafficStatsEntity(long size) {
			mSize = new AtomicLong(size);
		}

		public long addAndGet(long delta) {
			return mSize.addAndGet(delta);
		}

		public void reset() {
			mSize.set(0);
		}

		public long get() {
			return mSize.get();
		}

		public void set(long size) {
			mSize.set(size);
		}
	}

	private TrafficStatsManager(){}
}
