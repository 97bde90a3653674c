package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity); the engine
 * is not rebuilt. onCreate loads the engine's native library "cocos2dlua" when it is there and
 * shows a plain view in place of the game's GL surface; messages handed to the game are logged
 * and shown on that view.
 */
public class Cocos2dxActivity extends Activity {

	private static final String TAG = "cocos2d-x";
	private static boolean engineLoaded;

	private final List<String> messages = new ArrayList<String>();
	private TextView gameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadEngine();
		FrameLayout frame = new FrameLayout(this);
		gameView = new TextView(this);
		frame.addView(gameView);
		setContentView(frame);
	}

	private static synchronized void loadEngine() {
		if (!engineLoaded) {
			try {
				System.loadLibrary("cocos2dlua");
				engineLoaded = true;
			} catch (UnsatisfiedLinkError e) {
				Log.w(TAG, "engine library cocos2dlua not loaded: " + e.getMessage());
			}
		}
	}

	public static boolean isEngineLoaded() {
		return engineLoaded;
	}

	/** Hands a message to the game: it is logged and shown on the game view. */
	public void sendToGame(final String target, final String method, final String msg) {
		final String line = target + "." + method + ": " + msg;
		Log.i(TAG, line);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messages.add(line);
				if (gameView != null) {
					gameView.append(line + "\n");
				}
			}
		});
	}

	/** The messages the game received, oldest first. */
	public List<String> getGameMessages() {
		return messages;
	}
}
