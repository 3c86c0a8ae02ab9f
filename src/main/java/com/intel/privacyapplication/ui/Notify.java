/*
 * Posts and removes the status-bar notification for a newly installed app. newNotification keeps
 * the system NotificationManager in a static field and builds a notification; tapping it opens
 * DialogActivity with the app's JSON in the "appInfo" extra. cancelNotification reuses that field.
 */
package com.intel.privacyapplication.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.intel.awareness.AwareHub.R;
import com.intel.privacyapplication.utils.JsonUtils;

/**
 * Notify class contains the methods to send notification on the Notification
 * area. The notification is posted when a new application is installed on the
 * device.
 */
public final class Notify {
	
	private static NotificationManager sNotificationManager;


	private Notify(){}
	
	/**
	 * Send new notification on the Notification Area when a new application has 
	 * been detected.
	 * 
	 * @param context Application context reference.
	 * @param notificationID the Id of the notification that will be send.
	 * @param appinfo String that includes the information about the app installed.
	 */
	public static void newNotification(final Context context,final int notificationID,final String appinfo) {

		// Stored statically so cancelNotification can reach it; until this has run once in the
		// process, cancelling does nothing.
		sNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, DialogActivity.class);
		notificationIntent.putExtra("appInfo", appinfo);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Using the notification id as the request code gives each id its own pending intent.
		// FLAG_CANCEL_CURRENT replaces any earlier one with that id, so the new extras take
		// effect.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID,
							notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(contentIntent)
		.setSmallIcon(R.drawable.ic_aware_hub)
		.setTicker("New app Installed")
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
		.setContentTitle("Privacy Application")
		.setContentText("Manage Permissions for " + 
							JsonUtils.getKeyValue(appinfo, "appName"));
	
		Notification n = builder.getNotification();
		// Posting again with the same id replaces the notification already shown.
		sNotificationManager.notify(notificationID, n);

	}

	/**
	 * Cancel the current notification if it was
	 * present on the Notification Area.
	 * 
	 * @param notificationID current Id to cancel.
	 */
	public static void cancelNotification(final int notificationID) {
		if (sNotificationManager != null) {
			sNotificationManager.cancel(notificationID);
		}
	}
}
