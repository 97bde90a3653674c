package com.ucweb.db.xlib.impl;

import com.ucweb.db.xlib.tools.DBLog;

/**
 * Base of the channel plugins. A plugin with a single SDK logs in through gotoLogin whatever sub-SDK
 * name the game passes.
 */
public abstract class AbstractPlugin implements DBSDKImpl {

	/**
	 * sdkName is only logged; every name leads to the same gotoLogin.
	 */
	public void gotoLoginWithSDK(String sdkName) {
		DBLog.i("gotoLoginWithSDK " + sdkName);
		gotoLogin();
	}
}
