/*
 * Keeps static, lock-guarded state that decides whether SPDY requests should fall back to HTTP: a
 * global switch, plus a per-host cache of degrade counts and times. saveSpdyDegradeCache and
 * setSpdyDegradeSwitch record degrades. isHostDegraded and isSpdyNeedDegrade read that state. The
 * network-status listener installed by init clears the per-host cache.
 */
package anetwork.channel.degrade.util;

import anetwork.channel.dns.DnsMgr;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.monitor.INetworkStatusListener;
import anetwork.channel.monitor.Monitor;
import anetwork.channel.monitor.speed.NetworkSpeed;

import java.net.URL;
import java.util.HashMap;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;

public class DegradeHelper {
	private static final String TAG = "ANet.DegradableNetwork";
	private static boolean spdyDegradeSwitch = false;// 如果发生一次不允许重试的错误就为true
	private static int DEGRADE_THRESHOLD = 5;
	private static HashMap<String, DegradeInfo> spdyDegradeCache = new HashMap<String, DegradeInfo>();
	/**
	 * Captured when the class loads, then updated on every status callback so that init's listener
	 * can detect a change.
	 */
	private static NetworkStatusHelper.NetworkStatus networkStatus = NetworkStatusHelper.getStatus();

	public static void init() {
		Monitor.addListener(new INetworkStatusListener() {

			@Override
			public void onNetworkQualityChanged(NetworkSpeed networkSpeed) {
			}

			@Override
			public void onNetworkStatusChanged(NetworkStatusHelper.NetworkStatus status) {
				// The cache is cleared only when the status actually changes to one whose ordinal
				// is at or after G3.
				if (networkStatus != status
						&& status.ordinal() >= NetworkStatusHelper.NetworkStatus.G3.ordinal()) {
					TBSdkLog.i(TAG,String.format("network status change: %s -> %s, clear all degrade cache",networkStatus.name(), status.name()));
					clearAll();
				}
				networkStatus = status;
			}
		});
	}

	/**
	 * 判断SPDY是否需要降级(开启SPDY降级开关，域名在降级缓存中，或者不支持SPDY)
	 * 
	 * @param url
	 * @param isSsl
	 * @param dnsInfo
	 * @return
	 */
	public static boolean isSpdyNeedDegrade(URL url, boolean isSsl,DnsMgr.DnsInfo dnsInfo) {
		boolean needDegrade = false;
		if (url != null) {
			if (isHostDegraded(url)) {
				needDegrade = true;
			} else {
				// 根据不同的url获取dns信息
				if (dnsInfo == null) {
					dnsInfo = DnsMgr.getDnsInfo(url);
				}
				// Degrades when the resolved host lacks SPDY support for the URL's scheme; a null
				// URL never degrades.
				if (!((isSsl && DnsMgr.isSupportSpdySslHost(dnsInfo)) || (!isSsl && DnsMgr.isSupportSpdyHost(dnsInfo)))) {
					needDegrade = true;
				} else {
					needDegrade = false;
				}

			}
		}

		return needDegrade;
	}

	public static synchronized boolean isHostDegraded(URL url) {
		if (spdyDegradeSwitch) {
			return true;
		} else if (url == null) {
			return false;
		}
		// 根据url获取降级信息
		DegradeInfo degradeInfo = spdyDegradeCache.get(url.getHost());
		// A cached host stays on HTTP while its last degrade is under 30000 ms old, or until
		// cleared once its count reaches the threshold; for example, one degrade at time t routes
		// it to HTTP until t+30000 ms, and then it goes back to SPDY.
		return (degradeInfo != null && (degradeInfo.isDegradeCountExceed() || !degradeInfo
				.isDegradeTimeExpired()));
	}

	public static synchronized boolean isDegradeCountExceed(URL url) {
		boolean exceed = false;
		if (url != null) {
			DegradeInfo degradeInfo = spdyDegradeCache.get(url.getHost());
			if (degradeInfo != null) {
				// 该域名使用更低的降级阈值
				if (url.getHost().equalsIgnoreCase("fallback.mobile.example")) {
					exceed = degradeInfo.getDegradeCount() >= 2;
				} else {
					exceed = degradeInfo.isDegradeCountExceed();
				}
			}
		}
		return exceed;
	}

	public static synchronized void saveSpdyDegradeCache(String host) {
		// 更新降级缓存
		if (!StringUtils.isNotBlank(host)) {
			return;
		}
		DegradeInfo degradeInfo = spdyDegradeCache.get(host);
		if (degradeInfo == null) {
			degradeInfo = new DegradeInfo(host);
			spdyDegradeCache.put(host, degradeInfo);
		}
		degradeInfo.incDegradeCount();
		TBSdkLog.i(TAG, "[saveSpdyDegradeCache] key:" + host+ " degradeCount:" + degradeInfo.getDegradeCount());
	}

	public static synchronized void setSpdyDegradeSwitch(boolean bDegrade) {
		spdyDegradeSwitch = bDegrade;
	}

	public static synchronized void clearAll() {
		spdyDegradeCache.clear();
	}

	public static synchronized void clearDegradeCache(String host) {
		spdyDegradeCache.remove(host);
	}

	private static class DegradeInfo {
		private final String host;
		private int degradeCount = 0;
		private long degradeTime = 0;

		public DegradeInfo(String host) {
			this.host = host;
		}

		public void incDegradeCount() {
			degradeCount++;
			degradeTime = System.currentTimeMillis();
		}

		public int getDegradeCount() {
			return degradeCount;
		}

		/**
		 * Before the first increment degradeTime is 0, so this reads as expired.
		 */
		public boolean isDegradeTimeExpired() {
			return (System.currentTimeMillis() - degradeTime) > 30000;
		}

		public boolean isDegradeCountExceed() {
			boolean exceed = false;
			// 该域名使用更低的降级阈值
			if (host.equalsIgnoreCase("fallback.mobile.example")) {
				exceed = degradeCount >= 2;
			} else {
				exceed = degradeCount >= DEGRADE_THRESHOLD;
			}
			return exceed;
		}
	}

}
