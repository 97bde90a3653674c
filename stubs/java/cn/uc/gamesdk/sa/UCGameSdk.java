package cn.uc.gamesdk.sa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the UC game SDK (sign-in and billing service of the UC channel); it is not
 * rebuilt. init answers the init callback with status 0 on the main thread, exit shows the exit
 * dialog and answers 10 when the user confirms (-1 when the user stays), and lifeCycle keeps the
 * step the game forwarded last. It holds no billing: nothing here is ever paid.
 */
public class UCGameSdk {

	public static final int INIT_CALLBACK = 0;
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_EXIT = 10;
	public static final int STATUS_STAY = -1;

	private static UCGameSdk sdk;

	private final Map<Integer, UCCallbackListener<String>> callbacks = new HashMap<Integer, UCCallbackListener<String>>();
	private ActivityLifeCycle lifeCycle;

	public static synchronized UCGameSdk defaultSdk() {
		if (sdk == null) {
			sdk = new UCGameSdk();
		}
		return sdk;
	}

	public void setCallback(int type, UCCallbackListener<String> listener) {
		callbacks.put(type, listener);
	}

	public void init(Activity activity, Bundle params) throws Exception {
		if (activity == null) {
			throw new IllegalArgumentException("init needs an activity");
		}
		final UCCallbackListener<String> listener = callbacks.get(INIT_CALLBACK);
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.callback(STATUS_SUCCESS, "init success");
				}
			});
		}
	}

	public void exit(Activity activity, final UCCallbackListener<String> listener) {
		AlertDialog exitDialog = new AlertDialog.Builder(activity)
				.setMessage("退出游戏？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.callback(STATUS_EXIT, "exit");
					}
				})
				.setNegativeButton("继续游戏", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.callback(STATUS_STAY, "continue");
					}
				})
				.create();
		exitDialog.show();
	}

	public void lifeCycle(Activity activity, ActivityLifeCycle step) {
		lifeCycle = step;
	}

	/** The step the game forwarded last (null before any). */
	public ActivityLifeCycle getLifeCycle() {
		return lifeCycle;
	}
}
