/*
 * Routes each request either over SPDY through the ANetwork delegate or over plain HTTP, and moves
 * a running SPDY request to HTTP when the SPDY layer calls onDegrade. asyncSend is the shared
 * path: syncSend and getConnection both build on it. It picks HTTP when a proxy is present, the
 * SPDY switch is off, or DegradeHelper says the host must degrade. A SPDY request returns a
 * FutureResult whose delegate starts as the SPDY future and is swapped for an HTTP future on
 * degrade, so the caller keeps one future across the switch.
 */
package anetwork.channel.degrade;

import android.content.Context;
import android.os.RemoteException;
import android.webkit.URLUtil;

import anetwork.channel.aidl.Connection;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableHeader;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.RemoteNetwork;
import anetwork.channel.aidl.adapter.ConnectionDelegate;
import anetwork.channel.aidl.adapter.ParcelableNetworkListenerWrapper;
import anetwork.channel.anet.ANetworkDelegate;
import anetwork.channel.degrade.util.DegradeHelper;
import anetwork.channel.dns.DnsMgr;
import anetwork.channel.http.HttpNetworkDelegate;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.policy.SpdyErrorCache;
import anetwork.channel.session.SessionUtil;
import anetwork.channel.util.CommonNetworkListener;
import anetwork.channel.util.URLUtils;

import java.net.URL;

import mtopsdk.common.util.TBSdkLog;

/**
 * 支持SPDY的Degrade的Network代理类
 */
public class DegradableNetworkDelegate extends RemoteNetwork.Stub {

	protected static final String TAG = "ANet.DegradableNetworkDegate";

	/**
	 * Two slots filled by the constructor: slot 0 is the HTTP delegate and slot 1 the ANetwork
	 * delegate, and getHttpNetwork and getANetwork depend on this order.
	 */
	RemoteNetwork.Stub[] networks;
	
	public DegradableNetworkDelegate(Context context) {
		networks = new RemoteNetwork.Stub[2];
		// List of Network Delegates
		networks[0] = new HttpNetworkDelegate(context);
		networks[1] = new ANetworkDelegate(context);

	}

	@Override
	public NetworkResponse syncSend(ParcelableRequest input) {
		// Waits at most 20000 ms on the asynchronous path; any exception, including one from a
		// null future after a failed HTTP send, is printed and gives a null response.
		NetworkResponse response = null;
		ParcelableFuture parcelableFuture = asyncSend(input, null);
		try {
			response = parcelableFuture.get(20000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	public ParcelableFuture asyncSend(ParcelableRequest request, ParcelableNetworkListener listener) {
		ParcelableFuture future = null;
		URL url = request.getURL();
		// DNS info is resolved once and stored on the request, then passed to DegradeHelper so the
		// SPDY-support check does not resolve it again.
		DnsMgr.DnsInfo dnsInfo = DnsMgr.getDnsInfo(url);
		request.setDnsInfo(dnsInfo);
		// 判断当前上网方式是否存在proxy，或spdy总开关是否打开
		if (!NetworkStatusHelper.isProxy() && SessionUtil.getIsSpdyEnable()) {
			// 判断当前请求是网络还是否需要降级
			if (DegradeHelper.isSpdyNeedDegrade(request.getURL(), URLUtils.isHttpsUrl(url.toString()), dnsInfo)) {
				TBSdkLog.i(TAG, request.getSeqNo(), "[asyncSend]SPDY to HTTP");
				future = sendByHttp(request, listener);
			} else {
				future = sendBySpdy(request, listener);
			}
		} else {
			TBSdkLog.i(TAG, request.getSeqNo(), "[asyncSend]当前网络存在Proxy或spdy开关被关闭, 直接走HTTP");
			future = sendByHttp(request, listener);
		}

		return future;
	}
	
	/**
	 * 调用Http发送请求
	 * @param request
	 * @param listener
	 * @return
	 */
	private ParcelableFuture sendByHttp(ParcelableRequest request,ParcelableNetworkListener listener) {
		ParcelableFuture parcelableFuture = null;
		try {
			parcelableFuture = getHttpNetwork().asyncSend(request, listener);
		} catch (Throwable t) {
			TBSdkLog.w(TAG, "http asyncSend failed:", t);
		}
		return parcelableFuture;
	}

	/**
	 * 调用Spdy发送请求
	 * @param request
	 * @param listener
	 * @return
	 */
	private FutureResult sendBySpdy(final ParcelableRequest request,final ParcelableNetworkListener listener) {
		TBSdkLog.i(TAG, request.getSeqNo(), "send request by SPDY.");

		// Created empty so that a degrade callback firing before asyncSend returns still has a
		// target for the HTTP future.
		final FutureResult result = new FutureResult(null);
		ParcelableNetworkListener l = new CommonNetworkListener(listener) {
			@Override
			protected void initState() {
				super.initState();
				this.state |= 8;
			}

			@Override
			public boolean onDegrade(int errorCode, String host, String ip,
					int port) throws RemoteException {
				if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
					TBSdkLog.i(TAG, "[sendBySpdy]onDegrade errorCode="+ errorCode);
				}
				// Always returns true, after the HTTP retry has been started with the caller's own
				// listener.
				return degrade(errorCode, host, ip, port, request, listener, result);
			}
		};
		ParcelableFuture spdyFuture = null;
		try{
			spdyFuture = getANetwork().asyncSend(request, l);
		}catch(Throwable t){
			TBSdkLog.w(TAG, "[sendBySpdy]spdy asyncSend failed:", t);
		}
		// A degrade during asyncSend has already put the HTTP future in place; it is kept.
		synchronized (result) {
			// Holds the same monitor as the synchronized refreshDelegate, so a degrade cannot slip
			// in between this null check and the assignment.
			if (result.delegate == null) {
				result.setDelegate(spdyFuture);
			}
		}
		return result;
	}

	/**
	 * 降级逻辑：区分是否为协议错误（-2030和-2031）
	 * 
	 * @param errorCode
	 * @param host
	 * @param ip
	 * @param port
	 * @param request
	 * @param listener
	 * @param result
	 * @return
	 */
	private boolean degrade(int errorCode, String host, String ip, int port,
			ParcelableRequest request, ParcelableNetworkListener listener,
			FutureResult result) {
		if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
			String url = String.valueOf(request.getURL());
			TBSdkLog.i(TAG, request.getSeqNo(), "执行降级逻辑，errorCode=" + errorCode
					+ ", ip=" + ip + ", port=" + port + ", url=" + url);
		}
		// Records the error code against the host in SpdyErrorCache before switching to HTTP, so
		// the failure is kept even if the retry succeeds.
		URL url = request.getURL();
		boolean isSsl = URLUtil.isHttpsUrl(url.toString());
		SpdyErrorCache.setError(host, errorCode);
		degradeSpdyToHttp(request, listener, result, host, ip, port, isSsl,
				errorCode);
		
		return true;
	}

	/**
	 * 降级处理
	 * @param request
	 * @param listener
	 * @param result
	 * @param host
	 * @param ip
	 * @param port
	 * @param isSsl
	 * @param errorCode
	 */
	private void degradeSpdyToHttp(final ParcelableRequest request,final ParcelableNetworkListener listener,
			final FutureResult result, final String host, String ip, int port,
			boolean isSsl, int errorCode) {
		TBSdkLog.i(TAG, request.getSeqNo(), "SPDY => HTTP");
		// 判断是否允许重试
		boolean notRetry = false;
		switch (errorCode) {
		case -2030:
		case -2031:
			notRetry = true;
			break;
		default:
			notRetry = false;
		}
		if (notRetry) {
			TBSdkLog.i(TAG, "SPDY直接降级，不允许恢复");
			// Counts the host as degraded and turns on the global switch, after which
			// isHostDegraded is true for every URL until setSpdyDegradeSwitch(false) is called.
			DegradeHelper.saveSpdyDegradeCache(host);
			DegradeHelper.setSpdyDegradeSwitch(true);
		}

		// HTTP重试
		request.setIsRequestDegrade(true);
		// For retryable codes the host is counted only once HTTP returns a non-negative response
		// code; five such successes reach DEGRADE_THRESHOLD and keep that host on HTTP until the
		// cache is cleared.
		ParcelableNetworkListener l = notRetry ? listener
				: (new CommonNetworkListener(listener) {

					@Override
					public boolean onResponseCode(int code, ParcelableHeader header,ParcelableObject context) throws RemoteException {
						if (code >= 0) {
							TBSdkLog.i(TAG, "HTTP重试成功，降级");
							DegradeHelper.saveSpdyDegradeCache(host);
						}
						return super.onResponseCode(code, header, context);
					}
				});
		ParcelableFuture httpFuture = sendByHttp(request, l);
		// Installs the HTTP future and sets the refreshed flag, so a caller already blocked in get
		// reads again from the HTTP future once the SPDY wait returns.
		result.refreshDelegate(httpFuture);
	}

	private RemoteNetwork.Stub getHttpNetwork(){
		return networks[0];
	}
	
	private RemoteNetwork.Stub getANetwork(){
		return networks[1];
	}

	@Override
	public Connection getConnection(ParcelableRequest request) throws RemoteException {

		// The ConnectionDelegate is both the callback target, through the wrapper, and the holder
		// of the future, which is attached only after asyncSend returns.
		ConnectionDelegate connDelegate = new ConnectionDelegate();
		ParcelableNetworkListenerWrapper listenerWrapper = new ParcelableNetworkListenerWrapper(connDelegate, null, null);
		connDelegate.setFuture(asyncSend(request, listenerWrapper));
		return connDelegate;
	}

}
