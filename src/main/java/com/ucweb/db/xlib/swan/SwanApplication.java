package com.ucweb.db.xlib.swan;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The game's Application. It takes the data-platform SDK's app id and token from the manifest's
 * meta-data (DP_SDK_APP_ID, DP_SDK_APP_TOKEN); X8InitActivity hands them to SDK.init.
 */
public class SwanApplication extends Application {

	public static String DP_SDK_APP_ID = "";
	public static String DP_SDK_APP_TOKEN = "";

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			if (meta != null) {
				DP_SDK_APP_ID = String.valueOf(meta.get("DP_SDK_APP_ID"));
				DP_SDK_APP_TOKEN = String.valueOf(meta.get("DP_SDK_APP_TOKEN"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
