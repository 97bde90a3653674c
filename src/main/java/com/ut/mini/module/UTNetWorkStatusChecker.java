/*
 * Keeps the device's network status current: enable registers one shared receiver for
 * connectivity-change broadcasts, and each broadcast hands its context to one shared runnable that
 * the schedule manager runs to call UTMCDevice.updateNetworkStatus. Call disable only after enable
 * on the same context, because unregistering a receiver that is not registered throws.
 */
package com.ut.mini.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.ut.mini.core.UTMCDevice;

/**
 * 监听网络状态
 * 
 */
public class UTNetWorkStatusChecker {
	// 检测网络状态
	private static NetworkStatusReceiver netStatusReceiver = new NetworkStatusReceiver();
	// 检测状态runnable
	private static NetWorkStatusCheckerRunnable netStatusCheckerRunnable = new NetWorkStatusCheckerRunnable();

	/**
	 * 注册网络状态更新广播
	 * @param context
	 */
	public static void enable(Context context) {
		if (context != null) {
			IntentFilter intentFilter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(netStatusReceiver, intentFilter);
		}
	}

	/**
	 * 反注册网络状态更新广播
	 * @param context
	 */
	public static void disable(Context context) {
		if (context != null && netStatusReceiver != null) {
			context.unregisterReceiver(netStatusReceiver);
		}
	}

	/**
	 * 监听网络状态
	 * 
	 */
	private static class NetworkStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The runnable is a single static instance, so a newer broadcast overwrites the stored
			// context and the last one set is used.
			netStatusCheckerRunnable.setContext(context);
			UTMCScheduleMgr.getInstance().submit(netStatusCheckerRunnable);
		}
	}

	/**
	 * 独立于主线程之外来更新网络状态
	 * 
	 */
	private static class NetWorkStatusCheckerRunnable implements Runnable {
		private Context context = null;

		public NetWorkStatusCheckerRunnable setContext(Context context) {
			this.context = context;
			return this;
		}

		@Override
		public void run() {
			// No update happens until a broadcast has set a context.
			if (context != null) {
				UTMCDevice.updateNetworkStatus(context);
			}
		}
	}
}
