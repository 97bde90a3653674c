/*
 * Holds replacement connection strategies per host, loaded from an HTTP DNS response. mockUpdate
 * clears both maps and, for each host, builds one strategy per IP and aisles pair, plus the host's
 * safe-aisles string. queryStrategyList and getSafeAisles read them back.
 */
package anet.channel.plugin;

import anet.channel.strategy.IConnStrategy;
import anet.channel.strategy.IPConnStrategy;
import anet.channel.strategy.StrategyResultParser;
import anet.channel.util.ALog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MockStrategyPlugin extends BasePlugin {
	private final Map<String , List<IConnStrategy>> mockStrategyMap;
	private final Map<String , String> mockSafeAislesMap;

	public MockStrategyPlugin(){
		mockStrategyMap = new ConcurrentHashMap<String, List<IConnStrategy>>();
		mockSafeAislesMap = new ConcurrentHashMap<String, String>();
	}

	public void mockUpdate(StrategyResultParser.HttpDnsResponse response) {
		try {
			// Because both maps are cleared first, hosts missing from the new response lose their
			// entries; if building fails partway, only the hosts handled before the failure
			// remain.
			mockStrategyMap.clear();
			mockSafeAislesMap.clear();

			StrategyResultParser.DnsInfo[] dnsInfos = response.dnsInfo;
			for(int i=0;i<dnsInfos.length; i++){
				List<IConnStrategy> list = new ArrayList<IConnStrategy>();
				StrategyResultParser.DnsInfo dnsInfo = dnsInfos[i];

				for(int j=0; j<dnsInfo.ips.length; j++){
					for(int k=0; k<dnsInfo.aisleses.length; k++){
						// Two IPs and three aisles give up to six strategies; null results from
						// the factory are skipped.
						IPConnStrategy ipConnStrategy = IPConnStrategy.Factory.createIpStrategy(dnsInfo.ips[j], dnsInfo.aisleses[k]);
						if (ipConnStrategy != null) {
							list.add(ipConnStrategy);
						}
					}
				}
				mockStrategyMap.put(dnsInfo.host, list);
				mockSafeAislesMap.put(dnsInfo.host, dnsInfo.safeAisles);
			}
		} catch(Throwable t){
			ALog.e("mock update failed.", null, t);
		}
	}

	public List<IConnStrategy> queryStrategyList(String host){
		List<IConnStrategy> ret = mockStrategyMap.get(host);
		if (ret == null) {
			ret = Collections.EMPTY_LIST;
		} else {
			// A copy is returned, so callers can change the list without touching the stored one.
			ret = new ArrayList<IConnStrategy>(ret);
		}

		if (ALog.isPrintLog(ALog.LEVEL_D)) {
			ALog.d("query mock strategy", null, "ret", ret);
		}
		return ret;
	}

	public String getSafeAisles(String host){
		return mockSafeAislesMap.get(host);
	}
}
