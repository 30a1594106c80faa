/*
 * Main game activity extending the Unity player, wiring services into its lifecycle. onCreate
 * initializes Firebase, notification channels, Google sign-in and MRGS, and registers Billing as
 * the billing delegate. onStart and onStop pass through to those services and toggle a static flag
 * that the Firebase messaging service reads to suppress pushes while visible. The last created
 * activity is kept in a static field, and notification taps arriving at the running activity are
 * forwarded to Unity.
 */
package com.my.hustlecastle;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.FirebaseApp;
import com.my.hc.rpg.kingdom.simulator.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import ru.lenovo.banner_2;
import ru.mail.mrgservice.MRGSBilling;
import ru.mail.mrgservice.MRGSPushNotificationHandler;
import ru.mail.mrgservice.MRGService;

public class HustleCastleActivity extends UnityPlayerActivity {

	public static HustleCastleActivity instance = null;
	private static String TAG = HustleCastleActivity.class.getName();

	private static boolean applicationActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		banner_2.lenovo(this);
		super.onCreate(savedInstanceState);
		if (HustleCastleActivity.instance != null)
			Log.d(TAG, "instance not null!!!");
		// A later onCreate overwrites the reference, so it always points at the newest activity.
		HustleCastleActivity.instance = this;

		// Firebase setup and channel creation share one try, so a Firebase failure also skips the
		// channels.
		try {
			FirebaseApp.initializeApp(this);
			initNotificationChannels();
		} catch (Exception e) {
			Log.d(TAG, "Failed to initialize Firebase with error: " + (e.getMessage() == null ? "no message" : e.getMessage()));
		}

		GmsAuthorization.instance.onCreate();

		MRGService.service(this, LoadDelegate.instance, "YOUR_MRGS_APP_ID", "YOUR_MRGS_SECRET");
		// Billing callbacks reach Unity only after this registration.
		MRGSBilling.instance().setDelegate(Billing.instance);
		MRGService.instance().initPush(new MRGSPushNotificationHandler.MRGSPushNotificationDelegate() {

			@Override
			public void receivedNotification(int id, String title, String message, boolean active) {
			}

			@Override
			public void clickOnNotification(int id, String title, String message, boolean active) {
			}
		});
	}

	// Use this method to control the presence of the navigation bar
	public void setFlagsToHideNavigationBar() {

		// Immersive sticky mode needs API 19; older releases are left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			if (instance != null) {
				// Works on the static instance rather than this, so nothing happens before
				// onCreate has run.
				View decorView = instance.getWindow().getDecorView();
				try {
					int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
					decorView.setSystemUiVisibility(flags);
				}
				catch (Exception ex) {
					Log.d("exception", (ex.getMessage() == null) ? "null" : ex.getMessage());
				}
			}
		}
	}

	private void initNotificationChannels()
	{
		// Channels exist only from Android 8; earlier releases need none.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		NotificationManager notificationManager = getSystemService(NotificationManager.class);
		if (notificationManager == null) {
			return;
		}

		// Two channels that differ only in importance; ids come from string resources, and
		// registering an existing id again does not create a duplicate.
		String id = getString(R.string.default_notification_channel_id);
		String name = getString(R.string.default_notification_channel_name);
		notificationManager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW));

		id = getString(R.string.important_notification_channel_id);
		name = getString(R.string.important_notification_channel_name);
		notificationManager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Marked active before the services start, and cleared in onStop.
		applicationActive = true;
		GmsAuthorization.instance.onStart();
		try {
			MRGService.instance().onStart(this);
		} catch(Exception e)
		{
			Log.e(TAG, ExceptionUtils.getMessage(e));
		}

		// The advertising id lookup blocks and must not run on the main thread, so it runs in a
		// background task. Dashes are stripped before sending, so ab-cd becomes abcd, and any
		// failure sends nothing.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String adId = null;
				try
				{
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
					if (adInfo != null) {
						adId = adInfo.getId();
						if (adId != null) {
							adId = adId.replace("-", ""); // get advertisingId without "-"
							UnityPlayer.UnitySendMessage("MainObject", "SetAdvertisingId", adId);
						}
					}
				}
				catch(Exception e)
				{
				}
				return null;
			}
		}.execute();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		GmsAuthorization.instance.onStop();
		applicationActive = false;
		try {
			MRGService.instance().onStop(this);
		} catch(Exception e)
		{
			Log.e(TAG, ExceptionUtils.getMessage(e));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		GmsAuthorization.instance.onActivityResult(requestCode, resultCode, intent);
	}

	static final int OPEN_APPLICATION_SETTINGS_REQUEST_CODE = 124452;

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards permission results to the Permissions helper after the framework handles them.
		Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onPause() {
		// The keyboard controller is told before the player pauses.
		KeyboardController.onPause();
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Set by PushNotifications when a scheduled notification carries an action tag; only then
		// is Unity told which one was tapped.
		String action = intent.getStringExtra("NOTIFICATION_ACTION");
		if (action != null) {
			UnityPlayer.UnitySendMessage("MainObject", "PushNotificationClicked", action);
		}
	}

	public static boolean isApplicationActive()
    {
	    return applicationActive;
    }
}
