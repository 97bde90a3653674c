/*
 * Holds a platform's configuration: name, version, ids, key, notify and login URLs, spare
 * parameters, two flags and an SDK type. One constructor fills all of it from a properties stream.
 * The others set only the name or the activity's version name, and the remaining methods are plain
 * getters and setters.
 */
package com.ucweb.db.xlib.bean;

import com.ucweb.db.xlib.ui.activity.base.BaseActivity;

import java.io.InputStream;
import java.util.Properties;

public class PlatformInfo {
	private String name = "";
	private String version = "";
	private String cpID = "";
	private String key = "";
	private String appID = "";
	private String serverID = "";
	// 通知地址
	private String notify_url = "";
	// 登陆接口
	private String login_url = "";

	private String spare_parameter1 = "";
	private String spare_parameter2 = "";
	// 退出按钮来监听返回键的状态
	private boolean isNeedBackKey = false;
	/**
	 * Stays 1 unless a properties stream supplies another number.
	 */
	private int sdkType = 1;

	// 是否需要调试
	private boolean isDebug = false;

	public PlatformInfo(String platformName) {
		this.name = platformName;
	}

	/**
	 * Each missing key falls back to "" or the default shown. An exception stops loading at that
	 * point, keeping the values read so far and defaults for the rest.
	 */
	public PlatformInfo(InputStream source) {
		Properties pro = new Properties();
		try {
			pro.load(source);
			name = pro.getProperty("name", "");
			version = pro.getProperty("version", "");
			cpID = pro.getProperty("cpID", "");
			key = pro.getProperty("key", "");
			appID = pro.getProperty("appID", "");
			serverID = pro.getProperty("serverID", "");
			notify_url = pro.getProperty("notify_url", "");
			login_url = pro.getProperty("login_url", "");
			spare_parameter1 = pro.getProperty("spare_parameter1", "");
			spare_parameter2 = pro.getProperty("spare_parameter2", "");
			// Only the exact lowercase string "true" enables a flag; "TRUE" or "yes" leave it
			// false.
			isNeedBackKey = "true".equals(pro.getProperty("isNeedBackKey",
					"false"));
			isDebug = "true".equals(pro.getProperty("isDebug", "false"));
			// A non-numeric value throws before the assignment, so sdkType stays 1 and the
			// exception is only printed.
			sdkType = Integer.parseInt(pro.getProperty("sdkType", "1"));
			source.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getSdkType() {
		return sdkType;
	}

	public void setSdkType(int sdkType) {
		this.sdkType = sdkType;
	}

	/**
	 * Leaves every field at its default: empty strings, false flags and sdkType 1.
	 */
	public PlatformInfo() {
	}

	/**
	 * Sets only the version, taken from the activity; every other field keeps its empty default.
	 */
	public PlatformInfo(BaseActivity activity) {
		version = activity.getVersionName();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCpID() {
		return cpID;
	}

	public void setCpID(String cpID) {
		this.cpID = cpID;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getServerID() {
		return serverID;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public String getNotify_url() {
		return notify_url;
	}

	public void setNotify_url(String notify_url) {
		this.notify_url = notify_url;
	}

	public String getLogin_url() {
		return login_url;
	}

	public void setLogin_url(String login_url) {
		this.login_url = login_url;
	}

	public String getSpare_parameter1() {
		return spare_parameter1;
	}

	public void setSpare_parameter1(String spare_parameter1) {
		this.spare_parameter1 = spare_parameter1;
	}

	public String getSpare_parameter2() {
		return spare_parameter2;
	}

	public void setSpare_parameter2(String spare_parameter2) {
		this.spare_parameter2 = spare_parameter2;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isDebug() {
		return isDebug;
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	public boolean isNeedBackKey() {
		return isNeedBackKey;
	}

	public void setNeedBackKey(boolean isNeedBackKey) {
		this.isNeedBackKey = isNeedBackKey;
	}
}
