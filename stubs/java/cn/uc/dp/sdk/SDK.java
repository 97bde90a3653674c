package cn.uc.dp.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.uc.dp.sdk.events.UserEvent;
import cn.uc.dp.sdk.helpers.GameHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the UC data-platform analytics SDK (cn.uc.dp.sdk.SDK). It records every event
 * for real: each one is appended as a JSON line to files/dp_sdk_events.log of the app that
 * called init(); events recorded before init() wait in memory and are written by init().
 * Nothing is uploaded (the analytics service is not available here).
 */
public class SDK {

	public static final String EVENT_LOG_NAME = "dp_sdk_events.log";

	private static SDK instance;

	private Context context;
	private String appId;
	private String apiToken;
	private String channel;
	private Constants.Mode mode;
	private boolean loggerEnabled = true;
	private boolean active;
	private GameHelper gameEventHelper;
	private final List<String> pending = new ArrayList<String>();

	public static synchronized SDK getInstance() {
		if (instance == null) {
			instance = new SDK();
		}
		return instance;
	}

	public synchronized void init(Activity activity, String appId, String apiToken, String ch, Constants.Mode mode) {
		this.context = activity.getApplicationContext();
		this.appId = appId;
		this.apiToken = apiToken;
		this.channel = ch;
		this.mode = mode;
		this.active = true;
		for (String line : pending) {
			write(line);
		}
		pending.clear();
	}

	public void setLoggerEnabled(boolean enabled) {
		loggerEnabled = enabled;
	}

	/** Called when the app comes to the front: the session is active again. */
	public synchronized void onCheck() {
		active = true;
	}

	/** Called when the app stops: the session ends. */
	public synchronized void onStop() {
		active = false;
	}

	public String getAppId() {
		return appId;
	}

	public synchronized GameHelper getGameEventHelper() {
		if (gameEventHelper == null) {
			gameEventHelper = new GameHelper(this);
		}
		return gameEventHelper;
	}

	public synchronized void recordEvent(UserEvent event) {
		JSONObject line = new JSONObject();
		try {
			line.put("event", event.getName());
			line.put("params", new JSONObject(event.getParams()));
			line.put("appId", appId);
			line.put("ch", channel);
			line.put("mode", mode == null ? null : mode.name());
			line.put("active", active);
			line.put("time", event.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (loggerEnabled) {
			Log.d("DPSDK", line.toString());
		}
		if (context == null) {
			pending.add(line.toString());
		} else {
			write(line.toString());
		}
	}

	private void write(String line) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(context.getFilesDir(), EVENT_LOG_NAME), true);
			out.write((line + "\n").getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
