/*
 * Schedules local notifications with AlarmManager and shows them when the alarm broadcast arrives
 * back at this receiver. Each scheduled intent gets a data URI of its numeric id, which keeps the
 * PendingIntents distinct even though all share request code 0; a static counter hands out ids
 * from 1 upward. Cancelling walks those ids from 1, stopping at the first one with no pending
 * alarm, then resets the counter. On delivery, onReceive builds the notification from the extras,
 * with a custom layout and an optional action tag forwarded to the activity.
 */
package com.my.hustlecastle;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.my.hc.rpg.kingdom.simulator.R;
import com.unity3d.player.UnityPlayer;

public class PushNotifications extends BroadcastReceiver {
	/**
	 * Ids beyond 8 or 100 are still scheduled; postNotification only logs an error for them.
	 */
	private static final int MIN_NOTIFICATION_ID = 1;
	private static final int MAX_VALID_NOTIFICATION_ID = 8;
	private static final int MAX_NOTIFICATION_ID = 100;

	private static int notificationIdSequence = MIN_NOTIFICATION_ID;
	private static final String TAG = "PushNotifications";

	public static void cancelAllNotifications() {
		Log.d(TAG, "Cancel all notifications");
		NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, PushNotifications.class);
		// The upper bound is at least 100 and covers every id handed out; after ids 1 to 3 were
		// posted, the loop cancels 1, 2 and 3 and stops at 4.
		for (int notificationId = MIN_NOTIFICATION_ID; notificationId <= Math.max(MAX_NOTIFICATION_ID, notificationIdSequence - 1); ++notificationId)
		{
			intent.setData(Uri.parse(String.valueOf(notificationId)));
			// FLAG_NO_CREATE returns null instead of creating an intent, so it only probes whether
			// this id's alarm is still pending.
			PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
			if (pIntent != null)
			{
				Log.d(TAG, "pIntent.cancel() i=" + notificationId);
				alarmManager.cancel(pIntent);
				pIntent.cancel();
			}
			else
			{
				Log.d(TAG, "break i=" + notificationId);
				break;
			}
		}
		// Reset after cancelling, so new posts reuse ids from 1.
		notificationIdSequence = MIN_NOTIFICATION_ID;
	}

	public static void postNotification(String title, String text, int secondsToLaunch, String actionTag, String channelId) {
	    try {
            // The long cast keeps the seconds-to-milliseconds product from overflowing int for
            // delays over about 24 days.
            long timeInMilliseconds = System.currentTimeMillis() + (long) secondsToLaunch * 1000L;
            if (notificationIdSequence > MAX_NOTIFICATION_ID)
            {
                Log.e(TAG, "Max notification id was reached!");
            }
            else if (notificationIdSequence > MAX_VALID_NOTIFICATION_ID )
            {
                Log.e(TAG, "Max valid notification id was reached!");
            }
            // Only a very negative delay can make this nonpositive; then nothing is scheduled and
            // the id is not consumed.
            if (timeInMilliseconds > 0) {
                final Activity activity = UnityPlayer.currentActivity;
                Intent notificationIntent = new Intent(activity, PushNotifications.class);
                notificationIntent.putExtra("NOTIFICATION_TITLE", title);
                notificationIntent.putExtra("NOTIFICATION_TEXT", text);
                notificationIntent.putExtra("NOTIFICATION_ID", notificationIdSequence);

                if (actionTag != null && actionTag.length() != 0) {
                    notificationIntent.putExtra("NOTIFICATION_ACTION", actionTag);
                }
                if (channelId != null && channelId.length() != 0) {
                    notificationIntent.putExtra("NOTIFICATION_CHANNEL", channelId);
                }

                // Intent matching ignores extras but compares data, so this URI separates alarms.
                notificationIntent.setData(Uri.parse(String.valueOf(notificationIdSequence)));
                // With no flags, a matching existing PendingIntent is returned unchanged, so an id
                // must not be reused while its alarm is pending.
                PendingIntent broadcast = PendingIntent.getBroadcast(activity, 0, notificationIntent, 0);
                AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP uses wall-clock time and wakes the device when due.
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMilliseconds, broadcast);
                notificationIdSequence++;
            }
        } catch(Exception e)
        {
            Log.d(TAG, ExceptionUtils.getMessage(e));
        }
	}

	@Override
	public void onReceive(Context context, Intent notificationIntent) {
		try {
            final String text = notificationIntent.getStringExtra("NOTIFICATION_TEXT");
            final String title = notificationIntent.getStringExtra("NOTIFICATION_TITLE");
            // Falls back to id -1 when the extra is missing.
            final int notificationId = notificationIntent.getIntExtra("NOTIFICATION_ID", -1);
            Resources res = context.getResources();
            int resIconSmall = res.getIdentifier("notification_small", "drawable", context.getPackageName());
            int resIconLarge = res.getIdentifier("notification_large", "drawable", context.getPackageName());

            Intent action = new Intent(context, HustleCastleActivity.class);

            if (notificationIntent.getStringExtra("NOTIFICATION_ACTION") != null) {
                action.putExtra("NOTIFICATION_ACTION", notificationIntent.getStringExtra("NOTIFICATION_ACTION"));
            }

            // Request code 0 and no data make every tap intent match one PendingIntent;
            // FLAG_UPDATE_CURRENT rewrites its extras with this notification's action.
            PendingIntent pActivity = PendingIntent.getActivity(context, 0, action, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = new Notification.Builder(context).setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(resIconSmall)
                    .setLargeIcon(BitmapFactory.decodeResource(res, resIconLarge))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setContentIntent(pActivity);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                String channelId = notificationIntent.getStringExtra("NOTIFICATION_CHANNEL");
                // Android 8 requires a channel: the one given at post time, or else hc_default.
                builder.setChannelId((channelId != null) ? channelId : "hc_default");
            }

            Notification n = builder.build();
            RemoteViews remote = new RemoteViews(context.getPackageName(), R.layout.notification_custom);

            remote.setTextViewText(R.id.text, text);
            remote.setTextViewText(R.id.title, title);

            PackageManager manager = context.getPackageManager();

            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            remote.setImageViewResource(R.id.icon, info.icon);

            n.contentView = remote;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, n);
        } catch (Exception e) {
            // Any failure, including a missing package info, means this notification is not shown,
            // only logged.
            Log.e(TAG, ExceptionUtils.getMessage(e));
        }
	}
}
