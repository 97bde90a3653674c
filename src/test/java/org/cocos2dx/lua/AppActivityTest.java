/*
 * Exercises AppActivity through GameBridge and GamePlugin calls, with the channel SDK plugin
 * attached or not. The first test checks what start-up sets up: current activity, engine, SDK
 * lifecycle, launcher dialog and immersive flags. It also checks that pause and destroy reach the
 * SDK lifecycle. The second walks the init, login, pay and exit calls, the web action and both
 * answers to the exit dialog. The third starts without the plugin and checks that bad input leaves
 * everything as started.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.GamePlugin;
import com.ucweb.db.xlib.bridge.GameBridge;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@Test
	public void gameActivityWiresPluginLifecycleDialogAndFullScreen() throws Exception {
		ActivityController<AppActivity> game = GameRunner.startGame(true);
		AppActivity activity = game.get();
		// Start-up registers the activity as AppManager's current one and moves the SDK to its
		// resume state.
		assertEquals(activity, AppManager.getAppManager().getCurActivity());
		assertTrue(Cocos2dxActivity.isEngineLoaded());
		assertEquals(ActivityLifeCycle.LIFE_ON_RESUME, UCGameSdk.defaultSdk().getLifeCycle());

		// launcher dialog stays over the game until the game closes it
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The action is matched under this exact spelling, and the dialog closes only after the
		// main looper runs.
		GamePlugin.doAction2GamePlugin("{\"action\":\"closeLaucherDialog\"}");
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());

		// ImmersiveMode keeps the game full screen
		int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
		assertTrue((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
		assertTrue((flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

		game.pause();
		assertEquals(ActivityLifeCycle.LIFE_ON_PAUSE, UCGameSdk.defaultSdk().getLifeCycle());
		game.stop().destroy();
		assertEquals(ActivityLifeCycle.LIFE_ON_DESTROY, UCGameSdk.defaultSdk().getLifeCycle());
	}

	@Test
	public void channelSdkInitLoginPayAndBackKey() throws Exception {
		AppActivity activity = GameRunner.startGame(true).get();
		// 0 is the state GameRunner sets. After the init call and a looper run it is 1, and the
		// game has received an SDKInitFinish message.
		assertEquals(0, GameBridge.dbGetInitSDKState());
		GameBridge.dbGotoInitSDKJNI();
		ShadowLooper.idleMainLooper();
		assertEquals(1, GameBridge.dbGetInitSDKState());
		assertTrue(activity.getGameMessages().contains("Core.SystemMessage: SDKInitFinish"));

		GameBridge.dbGotoLoginJNI();
		GameBridge.dbGotoLoginJNI("uc");
		GameBridge.setLoginMsgJNI("{\"passport\":\"p1\"}");
		JSONObject login = new JSONObject(GameBridge.getLoginMsgJNI());
		assertEquals("p1", login.getString("passport"));
		// getLoginMsgJNI returns the stored JSON with an os field of "2" added.
		assertEquals("2", login.getString("os"));
		// The pay, home, logout and exit calls have no checked result; they must only not throw.
		GameBridge.dbGotoPayJNI("{\"passport\":\"p1\",\"serverID\":\"s1\",\"amount\":\"6\",\"roleId\":\"r\",\"localId\":\"l\"}");
		GameBridge.dbGotoHomeJNI();
		GameBridge.logout();
		GameBridge.dbGotoExitSDKJNI();
		ShadowLooper.idleMainLooper();

		// "web" opens the browser
		GameBridge.doAction2SDKJNI("{\"action\":\"web\",\"parameter\":\"http://127.0.0.1:1/news\"}");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1:1/news", web.getDataString());

		// back key: the exit dialog, staying keeps the game, confirming quits (the process gets
		// a real id so that exitApp kills it)
		ShadowProcess.setPid(4242);
		assertTrue(GameBridge.isNeedBackBtnAction());
		GameBridge.doBackBtnAction();
		ShadowLooper.idleMainLooper();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The negative button leaves pid 4242 alive; only the positive button exits.
		assertFalse(ShadowProcess.wasKilled(4242));
		GameBridge.doBackBtnAction();
		ShadowLooper.idleMainLooper();
		exit = ShadowAlertDialog.getLatestAlertDialog();
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowProcess.wasKilled(4242));
	}

	@Test
	public void withoutPluginAndWithBadJsonNothingHappens() throws Exception {
		AppActivity activity = GameRunner.startGame(false).get();
		GameBridge.doBackBtnAction();
		GameBridge.doAction2SDKJNI("{\"action\":\"charge\",\"parameter\":\"1\"}");
		GameBridge.doAction2SDKJNI("not json");
		GamePlugin.doAction2GamePlugin("{closeLaucherDialog");
		ShadowLooper.idleMainLooper();
		// Without the plugin these calls change nothing: the launcher dialog still shows, no
		// activity starts and the init state stays 0.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertEquals(0, GameBridge.dbGetInitSDKState());
		GameBridge.setLoginMsgJNI("{bad");
		// Invalid JSON given to setLoginMsgJNI leaves the login message empty.
		assertEquals("", GameBridge.getLoginMsgJNI());
		assertNotNull(activity.getGameMessages());
	}
}
