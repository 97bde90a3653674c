package com.ucweb.db.xlib.handler;

import android.os.Handler;
import android.os.Message;

import com.ucweb.db.xlib.ui.activity.InitActivity;

/**
 * Turns UpdateAssetManager's messages into InitActivity's screens on the UI thread: 11 local
 * version, 1 check failed, 2 update found, 3 no update, 4/8 percent, 13 speed, 5 download error,
 * 6 MD5 error, 7 downloaded and checked (install), 9 install error, 10 all installed.
 */
public class UpdateAssetHandler extends Handler {

	private InitActivity activity;

	public UpdateAssetHandler(InitActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 11:
			activity.showLoacalVersion();
			break;
		case 1:
			activity.showNetWorkError((String) msg.obj);
			break;
		case 2:
			activity.showNewVersionInfo();
			break;
		case 3:
		// "No update" and "all installed" both finish the same way.
		case 10:
			activity.onFinishedUpdate();
			break;
		case 4:
			// Message 4 must carry a Float and message 8 an Integer, or the cast throws
			// ClassCastException.
			activity.updatePercentView((Float) msg.obj);
			break;
		case 8:
			activity.updatePercentView((Integer) msg.obj);
			break;
		case 13:
			activity.showNetSpeed((Long) msg.obj);
			break;
		case 5:
			activity.showDownLoadError((String) msg.obj);
			break;
		case 6:
			activity.showDownLoadMd5Error();
			break;
		case 7:
			activity.showInstalling();
			// Install starts only on message 7, after the MD5 check, and doInstallAction runs on
			// this handler's thread.
			activity.getUpdateAssetManager().doInstallAction();
			break;
		case 9:
			activity.showInstallError((String) msg.obj);
			break;
		default:
			break;
		}
	}
}
