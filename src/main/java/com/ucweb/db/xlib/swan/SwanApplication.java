package com.ucweb.db.xlib.swan;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.brivovia.base.swan.ISwanAppReceiver;
import com.brivovia.base.swan.SwanManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's Application. It takes the data-platform SDK's app id and token from the manifest's
 * meta-data (DP_SDK_APP_ID, DP_SDK_APP_TOKEN); X8InitActivity hands them to SDK.init.
 * It starts the push SDK: binds the app to the push channel, with reports to the Swan log server.
 */
public class SwanApplication extends Application {

	/**
	 * Empty until onCreate reads the manifest. A missing meta-data key becomes the text "null",
	 * not "".
	 */
	public static String DP_SDK_APP_ID = "";
	public static String DP_SDK_APP_TOKEN = "";

	// The app's key and channel on the push service.
	public static final String SWAN_APP_KEY = "100000";
	public static final String SWAN_TTID = "uc";
	// Setting (system property) with the Swan log server's address; without it, SwanManager's own server.
	public static final String SWAN_LOG_SERVER_SETTING = "swan.log_server";
	private static final String TAG = "SwanApplication";

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			// Without any meta-data, both values stay "".
			if (meta != null) {
				DP_SDK_APP_ID = String.valueOf(meta.get("DP_SDK_APP_ID"));
				DP_SDK_APP_TOKEN = String.valueOf(meta.get("DP_SDK_APP_TOKEN"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Push starts even when the meta-data lookup fails.
		startPush();
	}

	private void startPush() {
		// Read and applied before bindApp, so the setting is in place when the bind starts.
		String logServer = System.getProperty(SWAN_LOG_SERVER_SETTING);
		if (logServer != null) {
			SwanManager.setLogServerURL(logServer);
		}
		SwanManager.bindApp(this, SWAN_APP_KEY, SWAN_TTID, new ISwanAppReceiver() {
			@Override
			public void onBindApp(int errorCode) {
				Log.i(TAG, "push bindApp: " + errorCode);
			}

			@Override
			public void onUnbindApp(int errorCode) {
				Log.i(TAG, "push unbindApp: " + errorCode);
			}

			@Override
			public void onBindUser(String userId, int errorCode) {
				Log.i(TAG, "push bindUser " + userId + ": " + errorCode);
			}

			@Override
			public void onUnbindUser(int errorCode) {
				Log.i(TAG, "push unbindUser: " + errorCode);
			}

			@Override
			public void onSendData(String dataId, int errorCode) {
				Log.i(TAG, "push sendData " + dataId + ": " + errorCode);
			}

			@Override
			public void onData(String userId, String dataId, byte[] data) {
				// Push data is only logged here; nothing is shown or stored.
				Log.i(TAG, "push data " + dataId + " for " + userId);
			}

			@Override
			public String getService(String service) {
				// No named services are offered: this always gives null and getAllServices an
				// empty map.
				return null;
			}

			@Override
			public Map<String, String> getAllServices() {
				return new HashMap<String, String>();
			}
		});
	}
}
