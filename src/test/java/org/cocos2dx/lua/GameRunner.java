/*
 * Resets the shared AppManager singleton to the launcher's hand-over state, then builds the game
 * activity. Every field is set on each call, so tests run one after another each start from the
 * same init state, empty login message and activity classes. Each test gets either the UC plugin
 * or none. ShareSDK gets the application context before setup takes the activity through create,
 * start and resume.
 */
package org.cocos2dx.lua;

import android.app.Application;

import cn.sharesdk.framework.ShareSDK;

import com.jalronex.tank.uc.LauncherActivity;
import com.jalronex.x.uc.UCPlugin;
import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.Constants;
import com.ucweb.db.xlib.bean.PlatformInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Hands over to the game activity the way the launcher leaves things, then starts it. */
public final class GameRunner {

	public static ActivityController<AppActivity> startGame(boolean withPlugin) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppManager am = AppManager.getAppManager();
		am.setSDKInitState(Constants.SDK_NO_INIT);
		am.setLoginMsg("");
		am.setSettingInfo(null);
		am.setSDKPlugin(withPlugin ? new UCPlugin() : null);
		am.setPlatformInfo(new PlatformInfo(app.getAssets().open("dbgame/platformInfoSetting")));
		am.setGameActivityClass(AppActivity.class);
		am.setInitActivityClass(LauncherActivity.class);
		ShareSDK.initSDK(app);
		return Robolectric.buildActivity(AppActivity.class).setup();
	}
}
