/*
 * Keeps process-wide state for the game shell in one lazily created instance: platform and setting
 * info, the current activity, the login message, the SDK init state, version strings, game-mark
 * strings, and the registered plugin and message sender. Other code reaches it through
 * getAppManager() and reads or writes fields through plain accessors. initPlugin and sendMsg2Game
 * do their work only after setSDKPlugin and setMessageSender have been called. exitApp finishes
 * every activity held in activityList and then kills the process.
 */
package com.ucweb.db.xlib;

import android.app.Activity;

import com.ucweb.db.xlib.bean.MessageSender;
import com.ucweb.db.xlib.bean.PlatformInfo;
import com.ucweb.db.xlib.bean.SettingInfo;
import com.ucweb.db.xlib.impl.DBSDKImpl;
import com.ucweb.db.xlib.tools.DBLog;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppManager {
	/**
	 * The single shared instance is created on the first getAppManager call, and no locking guards
	 * that creation.
	 */
	private static AppManager app = null;
	private MessageSender messageSender;
	private int patchType = 1;
	private boolean isPrintLog = true;
	private List<Activity> activityList = new LinkedList<Activity>();
	private Activity curActivity = null;
	private SettingInfo settingInfo = null;
	private PlatformInfo platformInfo = null;
	private String loginMsg = "";
	/**
	 * Starts at Constants.SDK_NO_INIT, which is 0. Callers move it to SDK_INIT_SUCCESS through
	 * setSDKInitState.
	 */
	private int SDKInitState = Constants.SDK_NO_INIT;
	private boolean isMultiTouch = true;
	private String soLibVersion = "0.0.0";
	private String xLibVersion = "3.5.0";
	/**
	 * Holds a query-string fragment that is ready to append. setCSGameMark keeps it in step with
	 * gameMarkStr, but setGameMarkStr changes only the bare value.
	 */
	private String gameMark = "&game_mark=" +"mori";
	private String gameMarkStr ="tank";
	private Class<?> gameActivityClass = null;
	private Class<?> initActivityClass = null;
	private DBSDKImpl mPlugin = null;
	private String packageResourcePath = null;
	private String baseVersionJsonStr = null;
	private String exVersionJsonStr = null;

	/**
	 * The first call builds the instance and every later call returns that same object.
	 */
	public static AppManager getAppManager() {
		if (app == null) {
			app = new AppManager();
		}

		return app;
	}

	public boolean isPrintLog() {
		return isPrintLog;
	}

	public void setPrintLog(boolean isPrintLog) {
		this.isPrintLog = isPrintLog;
	}


	/**
	 * Never returns null, because an empty SettingInfo is built on demand. After
	 * setSettingInfo(null), the next call builds a fresh one.
	 */
	public SettingInfo getSettingInfo() {
		if (settingInfo == null) {
			settingInfo = new SettingInfo();
		}
		return settingInfo;
	}
	
	/**
	 * Returns null until setPlatformInfo runs. GamePlugin.onCreateUser calls getName() on the
	 * result without checking it.
	 */
	public PlatformInfo getPlatformInfo() {
		return platformInfo;
	}

	public void setPlatformInfo(PlatformInfo platformInfo) {
		this.platformInfo = platformInfo;
	}

	public void setSettingInfo(SettingInfo settingInfo) {
		this.settingInfo = settingInfo;
	}

	public Activity getCurActivity() {
		return curActivity;
	}

	public void setCurActivity(Activity curActivity) {
		this.curActivity = curActivity;
	}

	public String getLoginMsg() {
		return loginMsg;
	}

	/**
	 * A null, empty or unparseable message is stored as "". Otherwise the message is parsed as a
	 * JSON object, an "os" key set to "2" is added (replacing any existing "os"), and the object
	 * is re-serialized. For example, {"uid":5} becomes an object holding both uid 5 and os "2".
	 */
	public void setLoginMsg(String loginMsg) {
		if (loginMsg == null) {
			this.loginMsg = "";
		} else if("".equals(loginMsg)){
			this.loginMsg = "";
		}else{
			try {
				JSONObject loginJson = new JSONObject(loginMsg);
				loginJson.put(Constants.OS, Constants.OS_FLAG);
				
				this.loginMsg = loginJson.toString();
			} catch (JSONException e) {
				this.loginMsg = "";
				e.printStackTrace();
			}
		}
	}

	/**
	 * Finishes each activity in activityList that is not already finishing, then kills the current
	 * process by its own pid.
	 */
	public void exitApp() {
		System.out.println("----------------------------------------------------------");
		for (Activity activity : activityList) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		int id = android.os.Process.myPid();
		if (id != 0) {
			android.os.Process.killProcess(id);
		}

	}

	public int getSDKInitState() {
		return SDKInitState;
	}

	public void setSDKInitState(int sDKInitState) {
		SDKInitState = sDKInitState;
	}

	public boolean isMultiTouch() {
		return isMultiTouch;
	}

	public void setMultiTouch(boolean isMultiTouch) {
		this.isMultiTouch = isMultiTouch;
	}

	public String getSoLibVersion() {
		return soLibVersion;
	}

	public void setSoLibVersion(String soLibVersion) {
		this.soLibVersion = soLibVersion;
	}
	
	public String getCSGameMark() {
		return gameMark;
	}

	/**
	 * Updates both forms together. For example, "tank" sets gameMarkStr to "tank" and gameMark to
	 * "&game_mark=tank".
	 */
	public void setCSGameMark(String gameMark) {
		this.gameMarkStr = gameMark;
		this.gameMark ="&game_mark=" + gameMark;
	}

	public Class<?> getGameActivityClass() {
		return gameActivityClass;
	}

	public void setGameActivityClass(Class<?> gameActivityClass) {
		this.gameActivityClass = gameActivityClass;
	}
	
	public String getXLibVersion() {
		return xLibVersion;
	}

	public void setXLibVersion(String xLibVersion) {
		this.xLibVersion = xLibVersion;
	}

	public Class<?> getInitActivityClass() {
		return initActivityClass;
	}

	public void setInitActivityClass(Class<?> initActivityClass) {
		this.initActivityClass = initActivityClass;
	}

	public DBSDKImpl getSDKPlugin() {
		return mPlugin;
	}

	public void setSDKPlugin(DBSDKImpl mPlugin) {
		this.mPlugin = mPlugin;
	}
	
	/**
	 * Delegates to the registered plugin. When no plugin is set, it logs an error instead of
	 * throwing.
	 */
	public void initPlugin(){
		if (mPlugin!=null) {
			mPlugin.initPlugin();
		}else {
			DBLog.e("this.mPlugin = null");
		}
	}
	

	public MessageSender getMessageSender() {
		return messageSender;
	}

	public void setMessageSender(MessageSender messageSender) {
		this.messageSender = messageSender;
	}
	
	/**
	 * The message is silently dropped when no sender has been registered.
	 */
	public void sendMsg2Game(String ActionID,String key,String msg){
		if (messageSender != null) {
			messageSender.send(ActionID,key, msg);
		}
	}

	public String getPackageResourcePath() {
		return packageResourcePath;
	}

	public void setPackageResourcePath(String packageResourcePath) {
		this.packageResourcePath = packageResourcePath;
	}

	
	public String getBaseVersionJsonStr() {
		return baseVersionJsonStr;
	}

	public void setBaseVersionJsonStr(String baseVersionJsonStr) {
		this.baseVersionJsonStr = baseVersionJsonStr;
	}

	
	public String getExVersionJsonStr() {
		return exVersionJsonStr;
	}

	public void setExVersionJsonStr(String exVersionJsonStr) {
		this.exVersionJsonStr = exVersionJsonStr;
	}

	
	public int getPatchType() {
		return patchType;
	}

	public void setPatchType(int patchType) {
		this.patchType = patchType;
	}
	
	public String getGameMarkStr() {
		return gameMarkStr;
	}

	/**
	 * Changes only the bare value, so getCSGameMark keeps returning the old "&game_mark="
	 * fragment.
	 */
	public void setGameMarkStr(String gameMarkStr) {
		this.gameMarkStr = gameMarkStr;
	}
	
}
