/*
 * Shows a single progress or text notification for the app, built against whichever Activity
 * AppManager reports as current. A lazily created singleton holds resource ids for the icon, a
 * custom layout and its title, icon and progress views, and setters can replace them before use.
 * setProgressNotification and setStringNotification create the NotificationManager and
 * Notification on first use through initNotificationManager, which first cancels any existing one.
 * Both post under one fixed id, so each call replaces what is shown; clearNotification cancels it
 * and drops both objects so the next post builds them again.
 */
package com.ucweb.db.xlib.ui.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.R;

public class DBNotificationManager {


	/**
	 * Single shared instance, created on the first getNotificationManager call with default ids
	 * from this library's resources.
	 */
	private static DBNotificationManager manager = null;


	private NotificationManager notificationManager = null;

	private Notification notification = null;
	/**
	 * Same id for every notify and cancel, so at most one notification from this manager is
	 * visible at a time.
	 */
	private int NOTIFY_ID = 888301402;


	/**
	 * Drawable used both as the status bar icon and in the layout's image view.
	 */
	private int iconViewID;

	private int progressBarLayoutID;

	private int notificationProgressID;

	private int notificationTitleID;

	private int notificationIconID;


	public static DBNotificationManager getNotificationManager(){

		if(manager == null){
			manager = new DBNotificationManager();
			manager.iconViewID = R.drawable.ic_launcher;
			manager.progressBarLayoutID = R.layout.notification_progressbar_layout;
			manager.notificationProgressID = R.id.notificationProgress;
			manager.notificationTitleID = R.id.notificationTitle;
			manager.notificationIconID = R.id.notificationIcon;
		}
		return manager;

	}


	public void setIconViewID(int iconViewID) {
		this.iconViewID = iconViewID;
	}


	public void setProgressBarLayoutID(int progressFrameID) {
		this.progressBarLayoutID = progressFrameID;
	}

	public void setNotificationTitleID(int titleID) {
		this.notificationTitleID = titleID;
	}


	public void setNotificationIconID(int iconID) {
		this.notificationIconID = iconID;
	}


	public void setNotificationProgressID(int progressID) {
		this.notificationProgressID = progressID;
	}


	/**
	 * progress is read on a 0 to 100 scale and truncated, e.g. 42.9 shows as 42 of 100; a new
	 * RemoteViews is built on each call, so earlier view updates are not carried over.
	 */
	public void setProgressNotification(float progress, String str_Tittle){
		Activity m_activity = AppManager.getAppManager().getCurActivity();
		if(notificationManager == null || notification == null )
		{
			initNotificationManager();
		}


		notification.contentView = new RemoteViews(m_activity.getPackageName(), progressBarLayoutID);


		notification.contentView.setTextViewText(notificationTitleID, str_Tittle);


		notification.contentView.setImageViewResource(notificationIconID, iconViewID);


		notification.contentView.setProgressBar(notificationProgressID,100, (int)progress, false);


		notificationManager.notify(NOTIFY_ID, notification);

	}


	public void clearNotification(){
		// Gets the service from the current Activity rather than the field, so the cancel also
		// works after the fields have been nulled.
		NotificationManager manager = (NotificationManager)AppManager.getAppManager().getCurActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFY_ID);
		notificationManager = null;
		notification = null;
	}


	public void initNotificationManager(){
		// Clears first so any notification still shown under NOTIFY_ID is cancelled and both
		// fields are reset before new ones are built.
		clearNotification();

		Activity m_activity = AppManager.getAppManager().getCurActivity();
		notificationManager = (NotificationManager)m_activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = iconViewID;
		notification.tickerText = "";
		// Tapping the notification relaunches the current Activity's class through a PendingIntent
		// with request code 0 and no flags.
		Intent notificationIntent = new Intent(m_activity, m_activity.getClass());
		PendingIntent contentIntent = PendingIntent.getActivity(AppManager.getAppManager().getCurActivity(), 0, notificationIntent, 0);
		notification.setLatestEventInfo(m_activity, ""	, "", contentIntent);

	}


	/**
	 * Keeps the existing notification object, so a content view set by setProgressNotification
	 * remains.
	 */
	public void setStringNotification(String str){

		if(notificationManager == null || notification == null )
		{
			initNotificationManager();
		}

		// The notification is posted again with str as its ticker.
		notification.tickerText = str;
		notificationManager.notify(NOTIFY_ID, notification);
	}

}
