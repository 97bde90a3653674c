/*
 * Handles the first-run copy on the UI thread, choosing between copying, asking for more space and
 * going straight to the update step. The activity supplies both the InitAssetManager and the
 * screens.
 */
package com.ucweb.db.xlib.handler;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.Constants;
import com.ucweb.db.xlib.bridge.GameBridge;
import com.ucweb.db.xlib.ui.activity.InitActivity;
import com.ucweb.db.xlib.ui.activity.InitAssetManager;

/**
 * Runs the first-run copy on the UI thread from InitAssetManager's messages: 1 version checked
 * (obj Boolean needUpdate), 3 copy progress (obj Integer percent), 4 copy failed (quit or restart), 5 copy done.
 */
public class InitAssetHandler extends Handler {

	private InitActivity activity;

	public InitAssetHandler(InitActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// The manager is looked up again for each message, so the handler follows whatever manager
		// the activity holds at that moment.
		InitAssetManager manager = activity.getInitAssetManager();
		switch (msg.what) {
		case 1:
			// When the flag is true, the bundled assets must be copied; when false, the copy is
			// skipped and the update check starts at once.
			if ((Boolean) msg.obj) {
				// Space is checked before the copy starts, so no partial copy begins on a full
				// disk; the dialog is shown with the shortfall instead.
				if (manager.isDiskSpaceEnough()) {
					activity.initUI2InitCopy();
					manager.startCopy();
				} else {
					activity.showNeedMoreSpaceDialog(manager.getDiskSpaceNeed());
				}
			} else {
				activity.startUpdate();
			}
			break;
		case 3:
			// The percent value is shown with a "%" sign added, for example 42 becomes "42%".
			activity.updatePercentAge(msg.obj + "%");
			break;
		case 4:
			activity.confirm(Constants.DIALOG_TITLE, Constants.INIT_ERROR, Constants.DIALOG_BTN_ESC,
					new View.OnClickListener() {
						public void onClick(View v) {
							AppManager.getAppManager().exitApp();
						}
					}, Constants.DIALOG_BTN_RETRY, new View.OnClickListener() {
						public void onClick(View v) {
							// Retry restarts through the native side instead of calling startCopy
							// again.
							GameBridge.dbRebootJNI();
						}
					});
			break;
		case 5:
			activity.startUpdate();
			break;
		default:
			break;
		}
	}
}
