/*
 * Posts a push message as a system notification whose tap relaunches the app. The message's id and
 * type travel as launcher extras under the two keys.
 */
package com.ucweb.db.xlib.swan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Keys of a push message's id (long) and type (int) in the launcher's extras.
 */
public class SwanNotification {

	public static final String SWAN_KEY_SWAN_ID = "swan_id";
	public static final String SWAN_KEY_SWAN_TYPE = "swan_type";
	private static final String CHANNEL_ID = "swan";

	/**
	 * Shows a push message as a notification; a tap opens the launcher with the message's id and type.
	 */
	public static void show(Context context, String title, String text, long msgId, int type) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// A new task is required because the launcher may be started from a context that is not an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(SWAN_KEY_SWAN_ID, msgId);
		intent.putExtra(SWAN_KEY_SWAN_TYPE, type);
		// The truncated id is both the PendingIntent request code and the notification id.
		// Different messages therefore get their own notifications and their own extras, while a
		// repeated id replaces the earlier one. For example, 4294967297 and 1 both give 1.
		int id = (int) msgId;
		// FLAG_UPDATE_CURRENT puts the newest extras into a matching PendingIntent. FLAG_IMMUTABLE
		// exists from API 23 and is required to state mutability on newer releases.
		PendingIntent pending = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT
				| (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From API 26 a notification needs a channel; creating one with an existing id again
		// leaves that channel in place.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// The app's own icon serves as the small icon, and auto-cancel removes the notification
		// once it is tapped.
		builder.setSmallIcon(context.getApplicationInfo().icon).setContentTitle(title).setContentText(text)
				.setAutoCancel(true).setContentIntent(pending);
		manager.notify(id, builder.build());
	}
}
