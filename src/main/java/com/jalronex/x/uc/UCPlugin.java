/*
 * Connects the game's plugin interface to the UC game SDK, using the activity captured at plugin
 * init for SDK init, the exit dialog and lifecycle forwarding. initSDK registers a result callback
 * before calling init. Status 0 records success in the shared AppManager state and tells the game.
 * Any other status hands control back to the native side through GameBridge. If AppManager already
 * reports success, init is skipped and the game is told directly. initPlugin must run before
 * initSDK, backMenuBtnAction and the lifecycle hooks, since they all use the stored activity.
 */
package com.jalronex.x.uc;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.Constants;
import com.ucweb.db.xlib.bean.PayInfo;
import com.ucweb.db.xlib.bridge.GameBridge;
import com.ucweb.db.xlib.handler.GameHandler;
import com.ucweb.db.xlib.impl.AbstractPlugin;
import com.ucweb.db.xlib.tools.DBLog;

import org.json.JSONObject;

public class UCPlugin extends AbstractPlugin {

	/**
	 * Set only by initPlugin, so it is null until then.
	 */
	private Activity activity;
	
	private boolean loginSuccessStatus = false;
	
	private boolean isRelogining = false;

	@Override
	public void initPlugin() {
		// Takes whichever activity AppManager reports as current at this moment; later activity
		// changes do not update it.
		activity = AppManager.getAppManager().getCurActivity();
	}

	@Override
	public void gotoLogin() {
        DBLog.e(" i am the gotoLogin!");
		if (isRelogining) {
		}
	}

	@Override
	public void gotoHome() {
        DBLog.e(" i am the gotoHome!");
	}

	@Override
	public void createSid(JSONObject loginMsg) {

	}

	@Override
	public void gotoPay(PayInfo payInfo) {
        DBLog.e(" i am the gotoPay! And the payInfo = " + payInfo.toString());
	}

	@Override
	public void initSDK() {

		// SDK init state 1 means initialization already finished
		if (AppManager.getAppManager().getSDKInitState() != Constants.SDK_INIT_SUCCESS) {
			// The listener is set before init so the SDK's init result reaches it.
			UCGameSdk.defaultSdk().setCallback(0, new UCCallbackListener<String>() {
				@SuppressWarnings("deprecation")
				@Override
				public void callback(int statuscode, String msg) {
					 switch (statuscode) {
					 case 0:
							onInitFinished();
					 	break;
					 // Any nonzero status goes to the native side and leaves the init state
					 // unchanged.
					 default :
						 GameBridge.dbGotoInitSDKJNI();
					 }
				}
			});
			// If init throws, the exception is only printed and the init state stays as it was.
			try {
				Bundle payInitData = new Bundle();
				UCGameSdk.defaultSdk().init(activity, payInitData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Already initialized, so the game still gets SDKInitFinish without a second SDK init.
			onInitFinished();
		}
	}

	/**
	 * Used by both init paths: the recorded success makes later initSDK calls take the short path.
	 */
	private void onInitFinished() {
		AppManager.getAppManager().setSDKInitState(Constants.SDK_INIT_SUCCESS);
		AppManager.getAppManager().sendMsg2Game("Core", "SystemMessage", "SDKInitFinish");
	}

	@Override
	public void exitSDK() {
	}

	@Override
	public void backMenuBtnAction() {
        // Runs the exit dialog on the UI thread, but passes the stored activity rather than the
        // one fetched here.
        AppManager.getAppManager().getCurActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	UCGameSdk.defaultSdk().exit(activity, new UCCallbackListener<String>() {
    				public void callback(int statuscode, String data) {
    					// status 10: the user confirmed leaving the game
    					switch (statuscode) {
    					// Other statuses are ignored, so the app keeps running.
    					case 10:
    						AppManager.getAppManager().exitApp();
    						break;
    					}
    				}
    			});
            }
        });

	}

	@Override
	public Activity shareGameActivity() {
		return AppManager.getAppManager().getCurActivity();
	}

	@Override
	public GameHandler shareGameHandler() {
		return null;
	}

	@Override
	public void doActionFromGame(String ActionID, String param) {
	}

	@Override
	public void logout() {
	}

	@Override
	public void onActivityCreate() {
		// Each lifecycle hook passes the matching event to the SDK with the stored activity.
		UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_CREATE);
	}

	@Override
	public void onActivityDestroy() {
		UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_DESTROY);

	}

	@Override
	public void onActivityPause() {
		UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_PAUSE);
	}

	@Override
	public void onActivityResume() {
		UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_RESUME);
	}

}
