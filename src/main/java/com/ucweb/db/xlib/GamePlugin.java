/*
 * Routes JSON messages from the game to Android-side handlers. doAction2GamePlugin reads "action"
 * and either reports a created user to the SDK's game event helper or closes the launcher dialog
 * on AppActivity. Unmatched actions are ignored, and malformed JSON is only printed.
 */
package com.ucweb.db.xlib;

import cn.uc.dp.sdk.SDK;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class GamePlugin {

	/**
	 * android与插件的交互
	 * */
	public static void doAction2GamePlugin(String msg) {

		try {
			JSONObject jsonObject = new JSONObject(msg);
			// A missing "action" key throws a JSONException that is caught below. Actions are
			// matched case-insensitively.
			final String action = jsonObject.getString("action");
			if (action.equalsIgnoreCase("onCreateUser")) {
				onCreateUser(jsonObject.getString("parameter"));
			}else if(action.equalsIgnoreCase("closeLaucherDialog")){
				onCloseLaucherDialog();
			}
			

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private static void onCloseLaucherDialog() {
		AppActivity.closeLaucherDialog();
	}

	/**
	 * The message must be JSON with a "passport" key. Platform info must already be set in
	 * AppManager, or getName() throws a NullPointerException that is not caught here.
	 */
	public static void onCreateUser(String message) {
		try {
			JSONObject loginMessage = new JSONObject(message);
			String userType = AppManager.getAppManager().getPlatformInfo()
					.getName();
			String playerId = loginMessage.getString("passport");

			SDK.getInstance().getGameEventHelper()
					.createUser(userType, playerId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
