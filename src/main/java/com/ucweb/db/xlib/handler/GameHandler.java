package com.ucweb.db.xlib.handler;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler on the game's thread, handed out by a plugin's shareGameHandler().
 */
public class GameHandler extends Handler {

	/**
	 * Messages run on the given looper's thread, so pass the game thread's looper.
	 */
	public GameHandler(Looper looper) {
		super(looper);
	}
}
