/*
 * Starts the game under Robolectric and checks three bridges to Java code. ShareSDKBridge is
 * checked for installed-app detection and for sending share intents. WebViewBridge is checked for
 * opening a page in a dialog, and the analytics SDK for the events it writes to its log file. A
 * share reports "sharing" at once, and the outcome appears only after the main looper runs the
 * queued work, so each share is followed by idleMainLooper before its status is read. Started
 * activities are taken from the shadow application one at a time, so each check sees only the
 * intent from its own share.
 */
package com.ucweb.db.xlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.uc.dp.sdk.Constants;
import cn.uc.dp.sdk.SDK;
import cn.uc.dp.sdk.helpers.GameHelper;

import com.ucweb.db.xlib.tools.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lua.GameRunner;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShareWebAnalyticsTest {

	/**
	 * Builds a web-site share request with every field filled in; the URLs use port 1 on the local
	 * host, and only their text is checked.
	 */
	private static String share(String appName) throws Exception {
		return new JSONObject().put("appName", appName).put("share_type", "web_site").put("title", "Tank")
				.put("titleUrl", "http://127.0.0.1:1/t").put("text", "Join me").put("comment", "c")
				.put("site", "Tank").put("siteUrl", "http://127.0.0.1:1/").put("url", "http://127.0.0.1:1/s")
				.put("iconUrl", "http://127.0.0.1:1/i.png").toString();
	}

	@Test
	public void shareReachesTheTargetAppAndReportsTheOutcome() throws Exception {
		// The game is started before any bridge call in each test.
		GameRunner.startGame(true);
		Application app = RuntimeEnvironment.getApplication();
		// Registers these package names with the shadow package manager so the share targets count
		// as installed.
		for (String pkg : new String[] {"com.tencent.mm", "com.sina.weibo"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		// Both "wechat" and "WechatMoments" resolve to the same installed package; the last two
		// names map to packages that are not installed, so they give 0.
		assertEquals(1, ShareSDKBridge.isShareAppInstall("wechat"));
		assertEquals(1, ShareSDKBridge.isShareAppInstall("WechatMoments"));
		assertEquals(1, ShareSDKBridge.isShareAppInstall("SinaWeibo"));
		assertEquals(0, ShareSDKBridge.isShareAppInstall("QQ"));
		assertEquals(0, ShareSDKBridge.isShareAppInstall("QZone"));

		String[][] cases = {{"Wechat", "com.tencent.mm"}, {"WechatMoments", "com.tencent.mm"}, {"SinaWeibo", "com.sina.weibo"}};
		for (String[] c : cases) {
			ShareSDKBridge.shareAtApp(share(c[0]));
			// Right after shareAtApp the status is still "sharing"; the intent is sent only when
			// the looper idles.
			assertEquals(ShareSDKBridge.SHARE_STATU_CODE_SHAREING, ShareSDKBridge.getShareStatusCode());
			ShadowLooper.idleMainLooper();
			assertEquals(ShareSDKBridge.SHARE_STATU_CODE_SUCCESS, ShareSDKBridge.getShareStatusCode());
			JSONObject status = new JSONObject(ShareSDKBridge.getShareStatuInfoString());
			assertEquals(c[0], status.getString("appName"));
			// A successful share writes statuCode 2 into the status info, along with the app name.
			assertEquals(2, status.getInt("statuCode"));
			// getNextStartedActivity removes the intent it returns, so each loop pass checks only
			// the intent from its own share.
			Intent sent = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals(c[1], sent.getPackage());
			assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:1/s"));
		}

		// share app not installed: the share fails
		for (String name : new String[] {"QQ", "QZone"}) {
			// A share to a target that is not installed fails and starts no activity.
			ShareSDKBridge.shareAtApp(share(name));
			ShadowLooper.idleMainLooper();
			assertEquals(ShareSDKBridge.SHARE_STATU_CODE_FAILED, ShareSDKBridge.getShareStatusCode());
			assertEquals(name, new JSONObject(ShareSDKBridge.getShareStatuInfoString()).getString("appName"));
			assertEquals(null, shadowOf(app).getNextStartedActivity());
		}

		// a request without its required fields shares nothing
		ShareSDKBridge.shareAtApp("{\"appName\":\"Wechat\"}");
		// The request with missing fields leaves the status info unchanged, so it still names
		// QZone from the last failed share.
		ShadowLooper.idleMainLooper();
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertEquals("QZone", new JSONObject(ShareSDKBridge.getShareStatuInfoString()).getString("appName"));
	}

	@Test
	public void webViewShowsThePageInItsDialog() throws Exception {
		GameRunner.startGame(true);
		// The launcher's dialog is kept so the web view's dialog can be told apart from it.
		Dialog launcherDialog = ShadowDialog.getLatestDialog();
		// The address has no scheme, and the page is loaded as an http URL.
		WebViewBridge.openWebView("127.0.0.1:1/notice");
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != launcherDialog && dialog.isShowing());
		WebView web = findWebView(dialog.getWindow().getDecorView());
		assertEquals("http://127.0.0.1:1/notice", shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * Depth-first search of the view tree that returns the first WebView found, or null if the
	 * tree has none.
	 */
	private static WebView findWebView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	@Test
	public void gameEventsAreRecordedByTheAnalyticsSdk() throws Exception {
		// Initialises the analytics SDK in production mode with app id tank_uc, the id the charge
		// event must carry.
		Activity game = GameRunner.startGame(true).get();
		SDK.getInstance().init(game, "tank_uc", "", "uc", Constants.Mode.PRODUCTION);

		// The parameter is itself a JSON string, so its quotes are escaped twice.
		GamePlugin.doAction2GamePlugin("{\"action\":\"onCreateUser\",\"parameter\":\"{\\\"passport\\\":\\\"p9\\\"}\"}");
		GameHelper helper = SDK.getInstance().getGameEventHelper();
		helper.createRole("s1", "tiger");
		helper.levelUpTo("s1", "tiger", 5);
		// There are two chargeOk calls, the second made while tank_uc is in the white list, yet
		// the log holds only four lines in all, the last a charge success.
		helper.chargeOk("s1", "tiger", 5, "uc", "CNY", 6);
		Constants.whiteList.add("tank_uc");
		try {
			helper.chargeOk("s1", "tiger", 5, "uc", "CNY", 6);
		} finally {
			// Removed in finally because whiteList is static and would otherwise stay changed for
			// later tests.
			Constants.whiteList.remove("tank_uc");
		}

		List<JSONObject> events = new ArrayList<JSONObject>();
		// The event log holds one JSON object per line.
		for (String line : FileTools.readStringFromFile(new File(game.getFilesDir(), SDK.EVENT_LOG_NAME)).split("\n")) {
			events.add(new JSONObject(line));
		}
		assertEquals(4, events.size());
		assertEquals("user.create", events.get(0).getString("event"));
		assertEquals("uc", events.get(0).getJSONObject("params").getString("userType"));
		assertEquals("p9", events.get(0).getJSONObject("params").getString("playerId"));
		assertEquals("role.create", events.get(1).getString("event"));
		assertEquals(5, events.get(2).getJSONObject("params").getInt("roleLevel"));
		assertEquals("account.charge.success", events.get(3).getString("event"));
		assertEquals("tank_uc", events.get(3).getString("appId"));
	}
}
