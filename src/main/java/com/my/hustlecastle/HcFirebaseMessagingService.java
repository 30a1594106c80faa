/*
 * Turns incoming Firebase data messages into system notifications while the game is in the
 * background. The payload's aps entry is parsed as JSON by MRGS; its alert becomes the text, and
 * its title, or else the app label, becomes the heading. The message's ref sets the notification
 * id, and tapping opens the game activity with title, message and id as extras. A custom layout
 * shows title, text and the app icon.
 */
package com.my.hustlecastle;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.my.hc.rpg.kingdom.simulator.R;

import java.util.Map;

import ru.mail.mrgservice.MRGSJson;
import ru.mail.mrgservice.MRGSMap;

public class HcFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "HcFMS";

    /**
     * Reads the app's display label; returns an empty string if the package manager is missing or
     * the package is not found.
     */
    private String getAppTitle()
    {
        Context context = getApplicationContext();

        PackageManager packageManager = context.getPackageManager();
        String appTitle = "";
        try
        {
            appTitle = packageManager == null ? ""
                    : packageManager.getApplicationLabel(packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)).toString();
        }
        catch (final PackageManager.NameNotFoundException e)
        {
        }
        return appTitle;
    }

    /**
     * Handle incoming FCM messages (direct message receiving)
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d(TAG, "onMessageReceived.");
        // The activity sets this flag between onStart and onStop, so a push arriving while the
        // game is visible is dropped.
        if (HustleCastleActivity.isApplicationActive())
        {
            Log.d(TAG, "App is active. Server push will not be shown.");
        }
        else
        {
            Map<String, String> messageData = remoteMessage.getData();
            final String aps = messageData.get("aps");
            // Only messages carrying an aps JSON string are shown; anything else is logged and
            // ignored.
            if (aps == null)
            {
                Log.d(TAG, String.format("Receive push notification with wrong format: %s. Skip it.", messageData));
            }
            else
            {
                Context context = getApplicationContext();
                MRGSMap packet = MRGSJson.mapWithString(aps);

                if (packet == null)
                {
                    Log.d(TAG, "Map with string " + aps + " returns null. Skip it.");
                }
                else
                {
                    String title, message;
                    long now = System.currentTimeMillis();

                    Object data = packet.valueForKey("alert");
                    // A missing or non-string alert means no notification is built and nothing is
                    // logged.
                    if (data != null && data instanceof String) {
                        message = data.toString();
                        data =  packet.valueForKey("title");
                        if (data instanceof String && !data.equals("")) { // use custom title only
                            title = (String)data;
                        }
                        else { // or app title
                            title = getAppTitle();
                        }
                        // ref must hold a decimal integer; it is both the notification id and the
                        // tap intent's request code, so a repeated ref replaces the earlier
                        // notification and, through FLAG_UPDATE_CURRENT, its extras.
                        int notificationId = Integer.parseInt(messageData.get("ref"));

                        Intent action = new Intent(context, HustleCastleActivity.class).putExtra("MRGSNotificationTitle", title)
                                .putExtra("MRGSNotificationMessage", message)
                                .putExtra("MRGSNotificationId", notificationId);

                        PendingIntent pActivity = PendingIntent.getActivity(context, notificationId, action, PendingIntent.FLAG_UPDATE_CURRENT);

                        Resources res = context.getResources();
                        // Icons are looked up by name at run time; a missing drawable yields id 0.
                        int resIconSmall = res.getIdentifier("notification_small", "drawable", context.getPackageName());
                        int resIconLarge = res.getIdentifier("notification_large", "drawable", context.getPackageName());

                        Notification.Builder builder = new Notification.Builder(context)
                                .setContentTitle(title)
                                .setContentText(message)
                                .setTicker(title)
                                .setWhen(now)
                                .setContentIntent(pActivity)
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                .setSmallIcon(resIconSmall)
                                .setLargeIcon(BitmapFactory.decodeResource(res, resIconLarge));

                        // From Android 8 a channel is required; the payload may name one,
                        // otherwise hc_default is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            Object data_channel =  packet.valueForKey("channel");
                            builder.setChannelId((data_channel != null) ? data_channel.toString() : "hc_default");
                        }

                        Notification n = builder.build();
                        RemoteViews remote = new RemoteViews(context.getPackageName(), R.layout.notification_custom);

                        remote.setTextViewText(R.id.text, message);
                        remote.setTextViewText(R.id.title, title);

                        PackageManager manager = context.getPackageManager();
                        try
                        {
                            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                            // If the package lookup fails, the icon view keeps whatever the layout
                            // defines and the notification is still posted.
                            remote.setImageViewResource(R.id.icon, info.icon);
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            Log.e(TAG, "Exception ", e);
                        }

                        // Swapping in the custom layout replaces the builder's standard content
                        // view after build.
                        n.contentView = remote;

                        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, n);
                    }
                }
            }
        }
    }
}
