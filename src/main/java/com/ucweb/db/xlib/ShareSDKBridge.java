/*
 * Shares a JSON-described post to one of five social platforms through ShareSDK, and reports the
 * outcome through static state that callers poll. shareAtApp parses the request and sets
 * shareStatusCode to sharing. It then fills one ShareParams object, adjusts it for the chosen
 * platform, and starts the share with the shared listener attached. The listener's callbacks later
 * set the code to success, failure or cancel. When a Cocos2dxActivity is in front, they also store
 * a JSON summary in shareStatuInfoString.
 */
package com.ucweb.db.xlib;

import android.app.Activity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.ucweb.db.xlib.tools.DBLog;
import com.ucweb.db.xlib.tools.StringTools;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareSDKBridge {
	/**
	 * Codes run from 0 to 4; getShareStatusCode returns one of them, and the info string carries
	 * the same value under "statuCode".
	 */
	public static int SHARE_STATU_CODE_NORMAL = 0; // 开始
	public static int SHARE_STATU_CODE_SHAREING = 1;
	public static int SHARE_STATU_CODE_SUCCESS = 2;
	public static int SHARE_STATU_CODE_FAILED = 3;
	public static int SHARE_STATU_CODE_CANCEL = 4;
	// 分享状态码
	public static int shareStatusCode = SHARE_STATU_CODE_NORMAL;

	/**
	 * Holds the last outcome as JSON with "appName" and "statuCode"; for example, a completed
	 * share gives statuCode 2. It stays "" until a callback runs while a Cocos2dxActivity is
	 * current.
	 */
	public static String shareStatuInfoString = "";

	public static String getShareStatuInfoString() {
		return shareStatuInfoString;
	}

	public static void setShareStatuInfoString(String shareStatuInfoString) {
		ShareSDKBridge.shareStatuInfoString = shareStatuInfoString;
	}

	/**
	 * A single listener instance is attached to every platform that shareAtApp uses, so each
	 * callback overwrites the same status fields.
	 */
	public static PlatformActionListener platformActionListener = new PlatformActionListener() {

		@Override
		public void onError(Platform platform, int i, Throwable throwable) {
			shareStatusCode = SHARE_STATU_CODE_FAILED;
			DBLog.e("shareStatusCode = " + shareStatusCode);
			throwable.printStackTrace();
			saveShareResult(SHARE_STATU_CODE_FAILED, platform.getName());
		}

		@Override
		public void onComplete(Platform platform, int i,
				HashMap<String, Object> stringObjectHashMap) {
			shareStatusCode = SHARE_STATU_CODE_SUCCESS;
			DBLog.e("shareStatusCode = " + shareStatusCode);
			saveShareResult(SHARE_STATU_CODE_SUCCESS, platform.getName());
		}

		@Override
		public void onCancel(Platform platform, int i) {
			shareStatusCode = SHARE_STATU_CODE_CANCEL;
			DBLog.e("shareStatusCode = " + shareStatusCode);
			saveShareResult(SHARE_STATU_CODE_CANCEL, platform.getName());
		}

		// The parameter shadows the static field, but each caller passes the constant it has just
		// assigned to that field. A JSONException leaves the previous info string in place.
		private void saveShareResult(int shareStatusCode, String platformName) {
			Activity curActivity = AppManager.getAppManager().getCurActivity();
			if (curActivity instanceof Cocos2dxActivity) {
				JSONObject json = new JSONObject();
				try {
					json.put("appName", platformName);
					json.put("statuCode", shareStatusCode);
					setShareStatuInfoString(json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	public static int tryShareTimes = 0;

	/**
	 * getString throws JSONException for a missing required key, and the exception is only
	 * printed, so nothing is shared and the status keeps its old value. imagePath, url and iconUrl
	 * are optional and become "" when absent.
	 */
	public static void shareAtApp(String jsonStr) {
		try {
			JSONObject shareInfo = new JSONObject(jsonStr);
			String appName = shareInfo.getString("appName");
			SinaWeibo.ShareParams shareParams = new SinaWeibo.ShareParams();

			String type = shareInfo.getString("share_type");
			// Type 2 is the default; only the WeChat and QZone branches switch to 4, for a
			// "web_site" request.
			shareParams.setShareType(2);
			String title = shareInfo.getString("title");
			String titleUrl = shareInfo.getString("titleUrl");
			String text = shareInfo.getString("text");
			String imagePath = shareInfo.optString("imagePath");
			String url = shareInfo.optString("url");
			String comment = shareInfo.getString("comment");
			String site = shareInfo.getString("site");
			String siteUrl = shareInfo.getString("siteUrl");
			String imageUrl = shareInfo.optString("iconUrl");
			// 分享中, until the platform's callback gives this share's outcome
			shareStatusCode = SHARE_STATU_CODE_SHAREING;

			shareParams.setUrl(url);
			shareParams.setTitle(title);
			shareParams.setTitleUrl(titleUrl); // 标题的超链接
			shareParams.setText(text);
			if (!StringTools.isEmptyOrNull(imagePath))
				shareParams.setImagePath(imagePath);
			shareParams.setComment(comment);
			shareParams.setSite(site);
			shareParams.setSiteUrl(siteUrl);

			if (appName.equalsIgnoreCase(Wechat.NAME)
					|| appName.equalsIgnoreCase(WechatMoments.NAME)) {
				if (type.equalsIgnoreCase("web_site")) {
					shareParams.setImageUrl(imageUrl);
					shareParams.setShareType(4);
				} else {
					shareParams.setShareType(2);
				}
			}
			// An appName that matches none of the five names starts no share, and the status stays
			// at sharing because no callback arrives.
			if (appName.equalsIgnoreCase(Wechat.NAME)) {
				Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
				wechat.setPlatformActionListener(platformActionListener);
				wechat.share(shareParams);
			} else if (appName.equalsIgnoreCase(WechatMoments.NAME)) {
				Platform moments = ShareSDK.getPlatform(WechatMoments.NAME);
				moments.setPlatformActionListener(platformActionListener);
				moments.share(shareParams);
			} else if (appName.equalsIgnoreCase(QQ.NAME)) {
				Platform qq = ShareSDK.getPlatform(QQ.NAME);
				if (type.equalsIgnoreCase("web_site")) {
					shareParams.setImageUrl(imageUrl);
				} else {
					// For a QQ share that is not "web_site", the params are rebuilt from scratch.
					// Only the image path and type 2 are sent; the title, text and links set above
					// are dropped.
					shareParams = new SinaWeibo.ShareParams();
					if (!StringTools.isEmptyOrNull(imagePath))
						shareParams.setImagePath(imagePath);
					shareParams.setShareType(2);
				}
				qq.setPlatformActionListener(platformActionListener);
				qq.share(shareParams);
			} else if (appName.equalsIgnoreCase(QZone.NAME)) {
				Platform qZone = ShareSDK.getPlatform(QZone.NAME);
				if (type.equalsIgnoreCase("web_site")) {
					shareParams.setImageUrl(imageUrl);
					shareParams.setShareType(4);
				} else {
					shareParams.setShareType(2);
				}
				qZone.setPlatformActionListener(platformActionListener);
				qZone.share(shareParams);
			} else if (appName.equalsIgnoreCase(SinaWeibo.NAME)) {
				// Weibo gets the url appended directly to comment and text; for example, text "hi
				// " and url "u" become "hi u".
				shareParams.setComment(comment + url);
				shareParams.setText(text + url);
				Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
				weibo.setPlatformActionListener(platformActionListener);
				weibo.share(shareParams);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	};

	public static int getShareStatusCode() {
		return shareStatusCode;
	}

	/**
	 * Returns 1 only when the name matches one of the five platforms (case-insensitively) and
	 * ShareSDK reports that client as valid. Any other name gives 0.
	 */
	public static int isShareAppInstall(String appName) {
		System.out.println("+isShareAppInstall ? " + appName);
		Platform plat = null;
		if (appName.equalsIgnoreCase(Wechat.NAME)) {
			plat = ShareSDK.getPlatform(Wechat.NAME);
		} else if (appName.equalsIgnoreCase(QQ.NAME)) {
			plat = ShareSDK.getPlatform(QQ.NAME);
		} else if (appName.equalsIgnoreCase(SinaWeibo.NAME)) {
			plat = ShareSDK.getPlatform(SinaWeibo.NAME);
		} else if (appName.equalsIgnoreCase(WechatMoments.NAME)) {
			plat = ShareSDK.getPlatform(WechatMoments.NAME);
		} else if (appName.equalsIgnoreCase(QZone.NAME)) {
			plat = ShareSDK.getPlatform(QZone.NAME);
		}
		boolean isInstalled = false;
		if (plat != null) {
			isInstalled = plat.isClientValid();
		}
		return (isInstalled ? 1 : 0);
	}
}
