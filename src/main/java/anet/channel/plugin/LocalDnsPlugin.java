/*
 * Falls back to the system resolver for ACCS hosts. afterCall returns a one-element strategy list
 * built from the resolved IP, or an empty list. The first call for a host starts a background
 * lookup and waits up to one second for it, and the result stays in localStrategyMap for later
 * calls.
 */
package anet.channel.plugin;

import android.os.AsyncTask;

import anet.channel.strategy.IConnStrategy;
import anet.channel.strategy.IPConnStrategy;
import anet.channel.strategy.StrategyUtils;
import anet.channel.strategy.dispatch.DispatchUtil;
import anet.channel.util.ALog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalDnsPlugin extends BasePlugin {
	private final Map<String, IPConnStrategy> localStrategyMap = new ConcurrentHashMap<String, IPConnStrategy>();
	private final Object lookupLock = new Object();
	/**
	 * Sentinel stored when the resolver returns something that is not an IP address, so that host
	 * is not looked up again and yields an empty list.
	 */
	private final IPConnStrategy error = IPConnStrategy.Factory.createDftAccsStrategy("");

	@SuppressWarnings ("rawtypes")
	public List afterCall(String host) {
		if (StrategyUtils.isACCSHost(host)) {
			return tryResolveWithLocalDns(host);
		}
		return Collections.EMPTY_LIST;
	}

	private List<IConnStrategy> tryResolveWithLocalDns(final String host) {
		if (ALog.isPrintLog(ALog.LEVEL_D)) {
			ALog.d("try resolve ip with local dns", null);
		}

		List<IConnStrategy> list = Collections.EMPTY_LIST;
		// Only hosts with no stored entry are looked up; a lookup that threw stores nothing, so
		// the next call tries again.
		if (!localStrategyMap.containsKey(host)) {
			try {
				startLocalDnsLookup(host);
				synchronized (lookupLock) {
					// The wait ends after 1000 ms; an interrupt is swallowed and the map is read
					// anyway.
					lookupLock.wait(1000);
				}
			} catch (InterruptedException e) { }
		}

		IPConnStrategy ipConnStrategy = localStrategyMap.get(host);
		if (ipConnStrategy != null && ipConnStrategy != error) {
			list = new ArrayList<IConnStrategy>();
			list.add(ipConnStrategy);
		}

		return list;
	}

	private void startLocalDnsLookup(final String host) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					InetAddress inetAddress = InetAddress.getByName(host);
					String ip = inetAddress.getHostAddress();
					if (DispatchUtil.isIPAddress(ip)) {
						localStrategyMap.put(host, IPConnStrategy.Factory.createDftAccsStrategy(ip));
						if (ALog.isPrintLog(ALog.LEVEL_D)) {
							ALog.d("resolve ip by local dns", null, "host", host, "ip", ip);
						}
					} else {
						localStrategyMap.put(host, error);
					}
				} catch (Exception e) {
					if (ALog.isPrintLog(ALog.LEVEL_D)) {
						ALog.d("resolve ip by local dns failed", null, "host", host);
					}
				} finally {
					synchronized (lookupLock) {
						// Wakes the waiting caller whether or not the lookup succeeded.
						lookupLock.notifyAll();
					}
				}

				return null;
			}
		}.execute();
	}
}
