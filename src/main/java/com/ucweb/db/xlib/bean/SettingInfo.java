/*
 * Holds the file locations, names and server URL fragments that the game uses for resources, logs,
 * native libraries and update traffic. The constructor runs initSetting, which needs AppManager to
 * already have a current Activity, because the package name sets the base data directory. Setting
 * the resource directory name runs initSetting again so the derived paths change with it; most
 * other setters only store a value. Methods that return URLs add controlHostUrl at call time, so
 * changing the host affects every URL returned afterwards.
 */
package com.ucweb.db.xlib.bean;

import android.app.Activity;
import android.os.Build;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.tools.FileTools;

import java.io.File;

public class SettingInfo {
	
	public static final String TAG = "SettingInfo";
	
	public static final String SDANDROID = "Android";
	public static final String DBSTUDIO = "dbstudio";
	
	/**
	 * Static and not final, so setGameDocName changes it for every instance.
	 */
	public static String GAME_DOC_NAME = "DBX2";
	public static final String GAME_LIB_NAME = "Lib";
	public static final String GAME_SETCFG_NAME = "set.cfg";
	
	public static final String NOMEDIA_FILE_NAME = ".nomedia";
	
	public static final String JSON_CONTROL_IP = "control_ip";
	
	public static final String RES_VERSION_2_JSON_NAME = "version2.json";
	public static final String RES_VERSION_JSON_NAME = "version.json";
	public static final String RES_VERSION_JSON_MEMBER = "version";
	public static final String RES_VERSION_JSON_MEMBER_SIZE = "size";
	public static final String RES_VERSION_ADLER32 = "adler32";
	
	public static final String SERVER_NAME = "/RxhzwControl/servlet/";
	
	public static final String RES_ZIP_NAME = "Resources.zip";
	
	public static final String APK_SAVE_NAME = "dbUpdate.apk";
	
	public static final String APK_UPDATE_ACTION = "APK_UPDATE";
	
	public static final String UPDATE_APP_ACTION = "AppUpdateCheck";
	
	private String loginActionField = "_LoginAction_";
	
	private String controler = "";
	
	/**
	 * 游戏资源目录
	 */
	private String gameResDir = "";
	/**
	 * 游戏数据目录
	 */
	private String gameDir = "";
	/**
	 * 游戏资源目录名 - 默认为Resource
	 */
	private String gameResDirName = "Resource";
	
	/**
	 * .so文件所在目录
	 */
	private String gameLibDir = "";
	
	private String apkSavePath = "";
	
	private String soFileName = "libzxy.so";
	
	private String soLibName = "zxy";
	
	/**
	 * Removes all whitespace from the device model, e.g. "A B 1" becomes "AB1", so the value can
	 * sit unencoded in a query string.
	 */
	private String MODEL = Build.MODEL.replaceAll("\\s*", "");
	
	private String dbId = "device_mark";
	
	private String fileListName = "list.json";
	private String fileListNameMember = "list";
	
	private String logFileName = "log";
	/**
	 * log目录名
	 */
	private String logDirName = "log";
	/**
	 * 打包后log文件名字
	 */
	private String logZipName = "x1_android_crash.zip";
	
	private String controlHostUrl = "http://control.example/MRControl/";
	private String controlLoginLogAPI = "servlet/LoginLog3";
	
	private String upLoadFileUrl = "v2/log/LogUpload";
	private String resPackName = "x.data";
	private String resPackingName = "x.data.ping";
	
	private String platformInfoSetting = "dbgame"+File.separatorChar+"platformInfoSetting";
	
	/**
	 * so文件所在的目录
	 */
	private String soDirName = "libs";
	
	/**
	 * Filled lazily by getSoDirPathAtSDcard; stays null until that getter first runs.
	 */
	private String soDirPathAtSDcard = null;
	private String soDirPathAtData = null;
	
	private String notifyTitle = "正在下载";
	
	/**
	 * Ten positional placeholders (%1$s to %10$s); callers must pass the values in exactly this
	 * order to String.format.
	 */
	private String log2CSUrl = "v2/log/DownloadUpdate?type=%1$s&mobile=%2$s&platform=%3$s&old_ver=%4$s&new_ver=%5$s&os=%6$s&os_ver=%7$s&net=%8$s&device_mark=%9$s&res_type=%10$s";
	
	private boolean isNeedResCheck = true;
	
	public SettingInfo(){
		initSetting();
	}
	
	/**
	 * Builds every base path from the external storage root and the package name. For example,
	 * root "/sdcard" and package "com.example.game" give gameDir
	 * "/sdcard/Android/data/com.example.game/", gameResDir ".../Resource/" and gameLibDir
	 * ".../Lib/". Each derived path ends with a separator, so callers append bare file names.
	 */
	private void initSetting()
	{
		String externalStorageDir = FileTools.getExternalStorageDirectory();
		Activity curActivity = AppManager.getAppManager().getCurActivity();
		String packageName = curActivity.getPackageName();
		
		String androidDir = externalStorageDir + File.separatorChar +
				SettingInfo.SDANDROID;
		String androidSCardDataDirPath = androidDir + File.separatorChar +
				"data" + File.separatorChar + packageName;
		gameDir = androidSCardDataDirPath+ File.separatorChar;
		// Reads gameResDirName, so the setter must store the new name before this method runs
		// again.
		gameResDir =  gameDir + gameResDirName + File.separatorChar;
		gameLibDir =  gameDir + SettingInfo.GAME_LIB_NAME + File.separatorChar;
	}
	
	public String getGameResDir() {
		return gameResDir;
	}
	public String getGameDir() {
		return gameDir;
	}
	public String getGameLibDir() {
		return gameLibDir;
	}
	public String getControler() {
		return controler;
	}
	public void setControler(String controler) {
		this.controler = controler;
	}
	
	public String getMODEL() {
		return MODEL;
	}
	
	public String getApkSavePath() {
		return apkSavePath;
	}

	@Deprecated
	public void setGameDocName(String name) {
		// Changes the shared static name and then rebuilds this instance's paths.
		GAME_DOC_NAME = name;
		
		initSetting();
	}

	public String getGameResDirName() {
		return gameResDirName;
	}

	public void setGameResDirName(String gameResDirName) {
		this.gameResDirName = gameResDirName;
		
		initSetting();
	}

	public String getSoFileName() {
		return soFileName;
	}

	public void setSoFileName(String soFileName) {
		this.soFileName = soFileName;
	}

	public String getSoLibName() {
		return soLibName;
	}

	public void setSoLibName(String soLibName) {
		this.soLibName = soLibName;
	}
	
	public String getFileListName() {
		return fileListName;
	}

	public void setFileListName(String fileListName) {
		this.fileListName = fileListName;
	}

	public String getFileListNameMember() {
		return fileListNameMember;
	}

	public void setFileListNameMember(String fileListNameMember) {
		this.fileListNameMember = fileListNameMember;
	}

	public String getLoginActionField() {
		return loginActionField;
	}

	public void setLoginActionField(String loginActionField) {
		this.loginActionField = loginActionField;
	}

	/**
	 * Builds a full path rather than returning the stored name, e.g. gameDir + "log" + "/" +
	 * "log".
	 */
	public String getLogFileName() {
		
		return gameDir + getLogDirName() + File.separator
				+ logFileName ;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}
	
	/**
	 * The game mark from AppManager becomes the whole query string after "?", following the host
	 * and path.
	 */
	public String getUpLoadFileUrl() {
		return getControlHostUrl() + upLoadFileUrl 
				+ "?" + AppManager.getAppManager()
					.getCSGameMark();
	}

	public void setUpLoadFileUrl(String upLoadFileUrl) {
		this.upLoadFileUrl = upLoadFileUrl;
	}

	public String getLogZipName() {
		return logZipName;
	}

	public void setLogZipName(String logZipName) {
		this.logZipName = logZipName;
	}

	public String getLogDirName() {
		return logDirName;
	}

	public void setLogDirName(String logDirName) {
		this.logDirName = logDirName;
	}

	public String getControlHostUrl() {
		return controlHostUrl;
	}

	public void setControlHostUrl(String controlHostUrl) {
		this.controlHostUrl = controlHostUrl;
	}

	public String getControlLoginLogAPI() {
		return controlLoginLogAPI;
	}

	public void setControlLoginLogAPI(String controlLoginLogAPI) {
		this.controlLoginLogAPI = controlLoginLogAPI;
	}

	public String getResPackName() {
		return resPackName;
	}

	public void setResPackName(String resPackName) {
		this.resPackName = resPackName;
	}

	public String getPlatformInfoSetting() {
		return platformInfoSetting;
	}

	public void setPlatformInfoSetting(String platformInfoSetting) {
		this.platformInfoSetting = platformInfoSetting;
	}

	public String getDbId() {
		return dbId;
	}

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}

	public String getResPackingName() {
		return resPackingName;
	}

	public void setResPackingName(String resPackingName) {
		this.resPackingName = resPackingName;
	}

	public String getSoDirName() {
		return soDirName;
	}

	public void setSoDirName(String soDirName) {
		this.soDirName = soDirName;
	}
	
	/**
	 * 默认 为  /sdcard/Android/data/包名/Resource/libs
	 */
	public String getSoDirPathAtSDcard() {
		// Computed only on the first call and then kept, so later changes to the resource
		// directory do not change the returned value.
		if (soDirPathAtSDcard == null ) {
			soDirPathAtSDcard =  getGameResDir() + "libs";	
		}
		return soDirPathAtSDcard;
	}
	
	/**
	 * 默认 为 /data/data/包名/libs
	 */
	public String getSoDirPathAtData() {
		if (soDirPathAtData == null ) {
			// Goes up one level from the app's files directory, e.g.
			// "/data/data/pkg/files/../libs"; the ".." is left in the path, not resolved.
			soDirPathAtData = AppManager.getAppManager()
					.getCurActivity().getFilesDir().getAbsolutePath()
					+ File.separatorChar + ".." + File.separatorChar
					+ "libs";
		}
		return soDirPathAtData;
	}

	public String getNotifyTitle() {
		return notifyTitle;
	}

	public void setNotifyTitle(String notifyTitle) {
		this.notifyTitle = notifyTitle;
	}

	
	/**
	 * Read by the update-check URL builder to decide whether resource versions are added to the
	 * request.
	 */
	public boolean isNeedResCheck() {
		return isNeedResCheck;
	}

	
	public void setIsNeedResCheck(boolean isNeedResCheck) {
		this.isNeedResCheck = isNeedResCheck;
	}
	public String getLog2CSUrl() {
		// The returned string still contains its format placeholders; the caller fills them in.
		return getControlHostUrl()+ log2CSUrl;
	}
	public void setLog2CSUrl(String log2csUrl) {
		log2CSUrl = log2csUrl;
	}
	
}
