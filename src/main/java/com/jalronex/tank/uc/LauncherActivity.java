package com.jalronex.tank.uc;

import com.jalronex.x.uc.UCPlugin;
import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.bean.PlatformInfo;
import com.ucweb.db.xlib.bean.SettingInfo;
import com.ucweb.db.xlib.tools.FileTools;
import com.ucweb.db.xlib.ui.activity.X8InitActivity;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;

import java.io.File;

/**
 * The app's launcher: the X8 update flow with the UC channel, then the game activity.
 */
public class LauncherActivity extends X8InitActivity {

	@Override
	public void initPlatformInfo() {
		AppManager app = AppManager.getAppManager();
		SettingInfo setting = app.getSettingInfo();
		try {
			// A missing or unreadable platform file is logged, and start-up goes on without
			// setting platform info.
			app.setPlatformInfo(new PlatformInfo(getAssets().open(setting.getPlatformInfoSetting())));
		} catch (Exception e) {
			e.printStackTrace();
		}
		app.setCSGameMark("tank");
		app.setSDKPlugin(new UCPlugin());
		app.setGameActivityClass(AppActivity.class);
		app.setInitActivityClass(LauncherActivity.class);

		// The control server: "control_ip" of <gameDir>set.cfg, when that file is there.
		try {
			// Any read or parse error is logged and keeps the default control host.
			String cfg = FileTools.readStringFromFile(new File(setting.getGameDir() + SettingInfo.GAME_SETCFG_NAME));
			if (cfg != null) {
				String host = new JSONObject(cfg).optString(SettingInfo.JSON_CONTROL_IP, "");
				// An absent or empty control_ip keeps the default host.
				if (!"".equals(host)) {
					setting.setControlHostUrl(host);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The version of the game library installed by an earlier update, sent as lib_v.
		try {
			String libVersion = FileTools.readStringFromFile(new File(setting.getSoDirPathAtSDcard() + File.separator + "version.json"));
			// The version is taken only when the library file is also in the data directory. If
			// "version" is missing, getString throws, and nothing is set.
			if (libVersion != null && new File(setting.getSoDirPathAtData() + File.separator + setting.getSoFileName()).exists()) {
				app.setSoLibVersion(new JSONObject(libVersion).getString("version"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onEnterGame() {
		// Enters the game at once.
		enterGameActivity();
	}
}
