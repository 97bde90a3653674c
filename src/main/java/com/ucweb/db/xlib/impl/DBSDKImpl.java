/*
 * The contract a channel plugin fulfils: starting and closing the SDK, login and logout, turning a
 * login JSON into a session id, and payment. It also takes actions sent by the game, hands out the
 * game's Activity and Handler, and receives four activity lifecycle hooks.
 */
package com.ucweb.db.xlib.impl;

import android.app.Activity;

import com.ucweb.db.xlib.bean.PayInfo;
import com.ucweb.db.xlib.handler.GameHandler;

import org.json.JSONObject;

/**
 * The channel SDK plugin contract, registered with AppManager.setSDKPlugin and driven by
 * GameBridge for the game.
 */
public interface DBSDKImpl {

	public void initPlugin();

	public void initSDK();

	public void exitSDK();

	public void gotoHome();

	public void gotoLogin();

	public void createSid(JSONObject loginMsg);

	public void gotoPay(PayInfo payInfo);

	public void doActionFromGame(String ActionID, String param);

	public void backMenuBtnAction();

	public void logout();

	public Activity shareGameActivity();

	public GameHandler shareGameHandler();

	public void onActivityCreate();

	public void onActivityDestroy();

	public void onActivityPause();

	public void onActivityResume();
}
