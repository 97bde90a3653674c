/*
 * Parses a payment request JSON into its fields and keeps the raw string. From those fields it
 * builds a combined server/role/local-id parameter and a JSON holding serverID and passport.
 */
package com.ucweb.db.xlib.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class PayInfo {
	private String passport;
	private String serverID;
	private String paramJson;
	private String amount;

	/* 支付一锅这里需要区分角色id-存档id */
	private String roleId;
	private String localId;

	/* 当前设备类型 */
	private final String os = "2"; // 2, Android

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	/**
	 * 从json中生成一个对象
	 * 
	 * @param json
	 */
	public PayInfo(String json) {
		paramJson = json;
		// A missing key throws and is only printed, so that field and the ones after it stay null,
		// while paramJson keeps the raw input.
		try {
			JSONObject jsonParam = new JSONObject(json);
			passport = jsonParam.getString("passport");
			// Appends the Android device type, so serverID "s1" is stored as "s1_2".
			serverID = jsonParam.getString("serverID") + "_" + os;
			amount = jsonParam.getString("amount");
			roleId = jsonParam.getString("roleId");
			localId = jsonParam.getString("localId");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getServerID() {
		return serverID;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public String getPassport() {
		return passport;
	}

	public void setPassport(String passport) {
		this.passport = passport;
	}

	/**
	 * 生成包含serverID和passport的json
	 */
	public String toJsonString() {
		String json = "";
		JSONObject objJson = new JSONObject();
		try {
			objJson.put("serverID", serverID);
			objJson.put("passport", passport);
			json = objJson.toString();
		} catch (JSONException e) {
			json = "";
			e.printStackTrace();
		}
		return json;
	}

	public String getParamJson() {
		return paramJson;
	}

	public void setParamJson(String paramJson) {
		this.paramJson = paramJson;
	}

	@Override
	public String toString() {
		return paramJson;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getLocalId() {
		return localId;
	}

	public void setLocalId(String localId) {
		this.localId = localId;
	}

	/**
	 * Joins the server, role and local ids with underscores: "s1_2", "r9" and "l3" give
	 * "s1_2_r9_l3". A null field appears as "null".
	 */
	public String getPayParam() {

		return getServerID() + "_" + getRoleId() + "_" + getLocalId();

	}

	public String getOs() {
		return os;
	}
}
