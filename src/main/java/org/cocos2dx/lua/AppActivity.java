/*
 * Ties the game activity to the AppManager singleton. onCreate sets the current activity and the
 * message sender before initPlugin runs. Lifecycle callbacks reach the plugin only when
 * getSDKPlugin returns one.
 */
package org.cocos2dx.lua;

import android.app.Dialog;
import android.os.Bundle;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.R;
import com.ucweb.db.xlib.bean.MessageSender;
import com.ucweb.db.xlib.impl.DBSDKImpl;
import com.ucweb.db.xlib.ui.activity.immersivemode.ImmersiveMode;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. It becomes the current activity, starts the registered SDK plugin, hands
 * its lifecycle to the plugin and Java's messages to the game, keeps the game full screen, and
 * shows the launcher dialog over the game until the game asks to close it (GamePlugin action
 * closeLaucherDialog).
 */
public class AppActivity extends Cocos2dxActivity {

	/**
	 * Set in onCreate. onDestroy clears it only if it still points to this activity, so an older
	 * activity being destroyed cannot wipe a newer one's reference.
	 */
	private static AppActivity instance;

	private Dialog laucherDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Registered before initPlugin, so both the activity and the sender are in place when the
		// plugin starts.
		AppManager.getAppManager().setCurActivity(this);
		AppManager.getAppManager().setMessageSender(new MessageSender() {
			@Override
			public void send(String ActionID, String key, String msg) {
				sendToGame(ActionID, key, msg);
			}
		});
		AppManager.getAppManager().initPlugin();
		ImmersiveMode.addCurrentActivity();

		laucherDialog = new Dialog(this, R.style.LaucherDialog);
		laucherDialog.setContentView(R.layout.launcher_dialog_layout);
		// The back key cannot dismiss it. Only closeLaucherDialog or onDestroy closes it.
		laucherDialog.setCancelable(false);
		laucherDialog.show();

		DBSDKImpl plugin = AppManager.getAppManager().getSDKPlugin();
		if (plugin != null) {
			plugin.onActivityCreate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reclaims the current-activity slot on every resume, because another activity may have
		// taken it while this one was paused.
		AppManager.getAppManager().setCurActivity(this);
		DBSDKImpl plugin = AppManager.getAppManager().getSDKPlugin();
		if (plugin != null) {
			plugin.onActivityResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		DBSDKImpl plugin = AppManager.getAppManager().getSDKPlugin();
		if (plugin != null) {
			plugin.onActivityPause();
		}
	}

	@Override
	protected void onDestroy() {
		DBSDKImpl plugin = AppManager.getAppManager().getSDKPlugin();
		if (plugin != null) {
			plugin.onActivityDestroy();
		}
		ImmersiveMode.remove(this);
		// Dismissing a showing dialog before the activity is destroyed avoids leaking its window.
		if (laucherDialog != null && laucherDialog.isShowing()) {
			laucherDialog.dismiss();
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public static void closeLaucherDialog() {
		// Reads the static field once, so the null check and the posted runnable use the same
		// activity.
		final AppActivity activity = instance;
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.laucherDialog != null && activity.laucherDialog.isShowing()) {
					activity.laucherDialog.dismiss();
				}
			}
		});
	}
}
