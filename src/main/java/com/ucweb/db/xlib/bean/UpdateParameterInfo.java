/*
 * Gathers the device, app, native library and resource version values that go with an update
 * check, then builds the check URL and sends it. The constructor fills every field at once from
 * AppManager, GameBridge and the resource files, so AppManager must already have its settings,
 * platform info and current Activity. As a side effect it also stores the raw JSON from the
 * version files in AppManager. getUpdateCheckUrl only reads the fields collected here, and
 * doRequest sends the URL asynchronously.
 */
package com.ucweb.db.xlib.bean;

import android.app.Activity;
import android.content.res.AssetManager;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.Constants;
import com.ucweb.db.xlib.bridge.GameBridge;
import com.ucweb.db.xlib.impl.NetCallbackListener;
import com.ucweb.db.xlib.tools.DBLog;
import com.ucweb.db.xlib.tools.JsonTools;
import com.ucweb.db.xlib.tools.network.NetTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateParameterInfo {

	/**
	 * 检测更新时，提交服务器端数据
	 */
	public String platform; // 平台信息
	public String cpu;//cpu信息
	public String appVersion ;//游戏版本号
	public String libVersion;//so文件版本 
	public String mobile ;//手机型号
	public String marked ;//设备id
	public List<String> resVersionList;//游戏资源版本  - version.json
	public List<ExtendAssetsVersionInfo> extendAssetsList; // 扩展资源包版本
	public long timeStamp ;

	public UpdateParameterInfo() {
		this.platform = Constants.CS_PLATFORM_PREFIX;
		this.cpu = "armeabi-v7a";
		this.libVersion = "0.0.0";
		this.timeStamp = System.currentTimeMillis();
		this.resVersionList = new ArrayList<String>();
		this.extendAssetsList = new ArrayList<ExtendAssetsVersionInfo>();
		AppManager manager = AppManager.getAppManager();
		// The platform value is the constant prefix followed directly by the platform name.
		this.platform += manager.getPlatformInfo().getName();
		this.appVersion = manager.getPlatformInfo().getVersion();
		this.mobile = manager.getSettingInfo().getMODEL();
		
		this.marked = GameBridge.getPhoneIMEI();
		// If the IMEI is null, empty, or one of the two listed values, the MAC address is used
		// instead.
		if(this.marked == null
				|| this.marked.equals("")
				|| this.marked.equals("000000000000000")
				|| this.marked.equals("110")) {
			this.marked = GameBridge.getPhoneMAC();
		}

		initResVersionList();
		
		// Runs after the resource lists are built and replaces the "0.0.0" default.
		this.libVersion = manager.getSoLibVersion();
	}
	
	private void initResVersionList() {
		// The base resource version is always the first entry, or "0" if reading version.json
		// fails.
		this.resVersionList.add(readVersionJson(SettingInfo.RES_VERSION_JSON_NAME));//读取资源目录下版本
		
		initExtentAssetsList();
		for (int i = 0; i < extendAssetsList.size(); i++) {
			ExtendAssetsVersionInfo info = extendAssetsList.get(i);
			DBLog.i(info.target+"--- > " + info.version+"@"+info.index);
			// Extension versions follow the base version, in the order the list was sorted.
			this.resVersionList.add(String.valueOf(extendAssetsList.get(i).version));
		}
	}
	
	private void initExtentAssetsList() {
		JSONArray jsonArray = new JSONArray();
		String filePath = AppManager.getAppManager().getSettingInfo().getGameResDir()
				+ Constants.EX_JSON_FILE_NAME;
		
		try {
			File file = new File(filePath);
			if (file.exists()) {
				FileInputStream is = new FileInputStream(filePath);
				jsonArray = JsonTools.inputStream2JsonArray(is);
				
				AppManager.getAppManager().setExVersionJsonStr(jsonArray.toString());
				
				for (int i = 0; i < jsonArray.length(); i++) {
					ExtendAssetsVersionInfo info = 
							new ExtendAssetsVersionInfo(jsonArray.getJSONObject(i));
					extendAssetsList.add(info);
				}
				
				// Sorted by ExtendAssetsVersionInfo's natural ordering, which sets the order of
				// the res_v parameters.
				Collections.sort(extendAssetsList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 资源目录下没有扩展版本信息时，从assets中读取
			if (extendAssetsList.size() < 1) {
				Activity activity = AppManager.getAppManager().getCurActivity();
				AssetManager assetManager = activity.getAssets();
				try {
					String[] list = assetManager.list("");
					for (int i = 0; i < list.length; i++) {
						// Matches any asset whose name contains the file name. Each match appends
						// its entries and sorts the whole list again.
						if (list[i].contains(Constants.EX_JSON_FILE_NAME)) {
							jsonArray = JsonTools.inputStream2JsonArray(
									assetManager.open(list[i])
									);
							for (int j = 0; j < jsonArray.length(); j++) {
								ExtendAssetsVersionInfo info = 
										new ExtendAssetsVersionInfo(jsonArray.getJSONObject(j));
								extendAssetsList.add(info);
							}
							Collections.sort(extendAssetsList);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
	}

	private String readVersionJson(String versionJsonName) {
		String resDir = 
			AppManager.getAppManager().getSettingInfo().getGameResDir();
		String filePath = resDir + versionJsonName;
		String version = "0";
		try {
			FileInputStream is = new FileInputStream(filePath);
			JSONObject jsonObject = JsonTools.inputStream2Json(is);
			// The raw JSON is stored before "version" is read, so it is saved even when that
			// member is missing.
			AppManager.getAppManager().setBaseVersionJsonStr(jsonObject.toString());
			version =jsonObject.getString(SettingInfo.RES_VERSION_JSON_MEMBER);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return version;
	}
	
	public String getUpdateCheckUrl(){
		AppManager manager = AppManager.getAppManager();
		// The arguments must match the placeholder order in UPDATE_REQUEST_URL: platform,
		// appVersion, mobile, libVersion, marked, cpu.
		String checkUpdataUrl = String.format(Constants.UPDATE_REQUEST_URL, 
				platform, appVersion,
				mobile,
				libVersion,
				marked,
				cpu);
		checkUpdataUrl = 
				manager.getSettingInfo().getControlHostUrl() + checkUpdataUrl;

		//增加渠道号
		checkUpdataUrl += manager.getCSGameMark();
		//加入手机唯一标志
		checkUpdataUrl += "&device_mark=" + GameBridge.getDBMachineId();
		//加入brand字段
		checkUpdataUrl += "&brand=" + GameBridge.getBrand();
		
		//加入网络连接类型
		checkUpdataUrl += "&net="+NetTools.getNetConnectionType();
		// 增加时间戳
		checkUpdataUrl += "&time_stamp=" + timeStamp;
		
		if (manager.getSettingInfo().isNeedResCheck()) {
			String tempCheckUpdateUrl = "";
			
			for (int i = 0; i < resVersionList.size(); i++) {
				// Adds one parameter per entry, e.g. versions ["5","2"] give "&res_v=5&res_v=2".
				tempCheckUpdateUrl += "&res_v=" + resVersionList.get(i) ;
			}
			checkUpdataUrl += tempCheckUpdateUrl;
		}

		return checkUpdataUrl;
	}
	
	
	public void doRequest(NetCallbackListener<String> callback) 
	{
		String checkUpdataUrl = getUpdateCheckUrl();
		// The URL is built fresh on each call; the response reaches the caller only through the
		// callback.
		NetTools.defaultHttpGetAsy(checkUpdataUrl, callback);
	}
	
}
