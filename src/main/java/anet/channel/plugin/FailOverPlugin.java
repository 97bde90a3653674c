/*
 * Watches responses and connection failures for ACCS hosts and forces a strategy refresh when they
 * look broken. hook wraps a callback so that 5xx codes feed a sliding error window and other codes
 * clear it. afterCall refreshes when every strategy for a host is unavailable. sendAmdcRequest
 * allows at most one refresh per host per minute.
 */
package anet.channel.plugin;

import anet.channel.RequestCb;
import anet.channel.entity.EventType;
import anet.channel.strategy.EventTarget;
import anet.channel.strategy.IStrategyList;
import anet.channel.strategy.StrategyCenter;
import anet.channel.strategy.StrategyUtils;
import anet.channel.util.ALog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FailOverPlugin extends BasePlugin {
	private static int MAX_ERROR_COUNT = 5;
	private static long MAX_ERROR_INTERVAL = 60000L;
	private static long AMDC_REQUEST_INTERVAL = 60000L;

	List<Long> errorQueue = new LinkedList<Long>();
	HashMap<String, Long> amdcRequestSend = new HashMap<String, Long>();

	public RequestCb hook(final RequestCb cb, final String host) {
		if (cb == null || !StrategyUtils.isACCSHost(host)) {
			return cb;
		}

		return new RequestCb() {
			@Override
			public void onResponseCode(int code, Map<String, List<String>> header) {
				if (ALog.isPrintLog(ALog.LEVEL_D)) {
					ALog.d("FailOverPlugin hook onResponseCode", null);
				}

				// Any code outside 500 to 599 counts as success and resets the window.
				if (code < 500 || code >= 600) {
					handleSuccess();
				} else {
					handleFailOver();
				}

				cb.onResponseCode(code, header);
			}

			@Override
			public void onDataReceive(byte[] data, long length, boolean fin) {
				cb.onDataReceive(data, length, fin);
			}

			@Override
			public void onException(int errorId, String errorDetail) {
				cb.onException(errorId, errorDetail);
			}
		};
	}

	private void handleFailOver(){
		synchronized (errorQueue) {
			// Keeps the last five failure times and drops the oldest when full. Errors at 0, 10,
			// 20, 30 and 40 s followed by one at 50 s find 50 - 0 within 60 s and trigger a
			// refresh. An error at 70 s instead just joins the window.
			if (errorQueue.size() < MAX_ERROR_COUNT) {
				errorQueue.add(System.currentTimeMillis());
			} else {
				long first = errorQueue.remove(0);
				long now = System.currentTimeMillis();

				if (now - first > MAX_ERROR_INTERVAL) {
					errorQueue.add(now);
				} else {
					sendAmdcRequest(StrategyUtils.getACCSCenterHost());
					// Cleared after a refresh, so another refresh needs a fresh full window of
					// failures.
					errorQueue.clear();
				}
			}
		}
	}

	private void handleSuccess(){
		synchronized (errorQueue) {
			errorQueue.clear();
		}
	}

	public void afterCall(IStrategyList hostStrategy, EventTarget eventTarget, EventType eventType){
		if (eventType == EventType.CONNECT_FAIL || eventType == EventType.AUTH_FAIL) {
			if (hostStrategy.isAllUnavailable()) {
				sendAmdcRequest(eventTarget.host);
			}
		}
	}

	private void sendAmdcRequest(String host) {
		long now = System.currentTimeMillis();

		synchronized (amdcRequestSend) {
			Long pre = amdcRequestSend.get(host);

			// A refresh for the same host within 60 s of the last one is skipped.
			if (pre == null || (now - pre > AMDC_REQUEST_INTERVAL)) {
				amdcRequestSend.put(host, now);
				StrategyCenter.getInstance().forceRefreshStrategy(host);
			}
		}
	}
}
