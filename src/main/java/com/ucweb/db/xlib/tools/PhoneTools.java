package com.ucweb.db.xlib.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.bridge.GameBridge;

public class PhoneTools {

	/**
	 * MAC address of the Wi-Fi interface, "" when it can't be read.
	 */
	public static String getLocalMacAddress() {
		String mac = GameBridge.getPhoneMAC();
		// A null from the native side becomes "".
		return mac == null ? "" : mac;
	}

	/**
	 * Available RAM in MB, 0 when it can't be read.
	 */
	public static float getAvailMemory() {
		try {
			// Needs a current activity. Without one the exception is caught and 0 is returned.
			Activity activity = AppManager.getAppManager().getCurActivity();
			ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			// 2,147,483,648 available bytes gives 2048.0.
			return mi.availMem / 1024f / 1024f;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
}
