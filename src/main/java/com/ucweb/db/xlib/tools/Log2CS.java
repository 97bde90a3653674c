/*
 * Sends one upgrade progress report as an HTTP GET; the integer constants are the event codes for
 * starting and ending the unzip, download and patch steps.
 */
package com.ucweb.db.xlib.tools;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.bean.PlatformInfo;
import com.ucweb.db.xlib.bean.SettingInfo;
import com.ucweb.db.xlib.bridge.GameBridge;
import com.ucweb.db.xlib.impl.NetCallbackListener;
import com.ucweb.db.xlib.tools.network.NetTools;

import java.net.URLEncoder;

public class Log2CS {
	public static final int BEGINE_UNZIP = 1001;
	public static final int END_UNZIP = 1002;
	public static final int START_DOWNLOAD_FULL = 1003;
	public static final int END_DOWNLOAD_FULL = 1004;
	public static final int START_UNZIP_FULL = 1005;
	public static final int END_UNZIP_FULL = 1006;
	public static final int START_DOWNLOAD_RES = 1007;
	public static final int END_DOWNLOAD_RES = 1008;
	public static final int START_PATCH = 1009;
	public static final int END_PATCH = 1010;

	public static final int FAIL_MAX_COUNT = 3;

	/**
	 * Counts failed sends for this instance; the count carries across retries so that resending
	 * stops at FAIL_MAX_COUNT.
	 */
	private int failCount = 0;
	private int typeCode = 0;
	private String fromVersion = "0";
	private String toVersion = "0";
	private String resType = "res1";

	public Log2CS(int code,String fromVersion,String toVersion,String resType) {
		typeCode = code;
		this.fromVersion = fromVersion;
		this.toVersion = toVersion;
		this.resType = resType;
	}

	public void sendLog(){
		try {
			AppManager app = AppManager.getAppManager();
			PlatformInfo platformInfo = app.getPlatformInfo();
			SettingInfo setting = app.getSettingInfo();
			// The settings URL is a format template filled in a fixed order: type code,
			// URL-encoded device model and platform name, from and to versions, the literal
			// "android", OS version, connection type, machine id and resType. The game mark is
			// appended without encoding.
			String url = AppManager.getAppManager().getSettingInfo().getLog2CSUrl();
			url = String.format(url,
					typeCode+"",
					URLEncoder.encode(setting.getMODEL(), "UTF-8"),
					URLEncoder.encode(platformInfo.getName(), "UTF-8"),
					fromVersion,
					toVersion,
					"android",
					GameBridge.getOSVersion(),
					NetTools.getNetConnectionType(),
					GameBridge.getDBMachineId(),
					resType
					);
			url = url + app.getCSGameMark();
			DBLog.i(url);
			NetTools.defaultHttpGetAsy(url, new NetCallbackListener<String>() {

				@Override
				public void onFinish(String response) {
					DBLog.e("sendLog finish");
				}

				@Override
				public void onError(String error) {
					DBLog.e("sendLog onError");

					// A retry calls sendLog again, which rebuilds the URL. With FAIL_MAX_COUNT at
					// 3 the count after each failure goes 1, 2, 3, so at most three requests are
					// made.
					failCount += 1;
					if(failCount<FAIL_MAX_COUNT){
						sendLog();
					}
				}

				@Override
				public void onCreate(String connect) {

				}
			});
		} catch (Exception e) {
			// Encoding or formatting errors are printed, and no request is sent.
			e.printStackTrace();
		}

	}

}
