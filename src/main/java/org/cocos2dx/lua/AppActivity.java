package org.cocos2dx.lua;

import android.app.Dialog;
import android.os.Bundle;

import com.ucweb.db.xlib.R;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. It shows the launcher dialog over the game until the game asks to close
 * it (GamePlugin action closeLaucherDialog).
 */
public class AppActivity extends Cocos2dxActivity {

	private static AppActivity instance;

	private Dialog laucherDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		laucherDialog = new Dialog(this, R.style.LaucherDialog);
		laucherDialog.setContentView(R.layout.launcher_dialog_layout);
		laucherDialog.setCancelable(false);
		laucherDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

	public static void closeLaucherDialog() {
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
