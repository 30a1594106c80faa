/*
 * Robolectric tests that drive the real activity and services from the Android side: launch,
 * lifecycle, server pushes, token refresh, permission results and Google sign-in. Each test builds
 * a fresh HustleCastleActivity and then reads what reached the game through GameCallsTest.game(),
 * or inspects shadow system services. setUp runs background tasks inline, so the advertising id
 * message is always the first game message. The sign-in tests read the shared
 * GmsAuthorization.instance client right after their own launch.
 */
package com.my.hustlecastle;

import static com.my.hustlecastle.GameCallsTest.game;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import com.google.firebase.messaging.RemoteMessage;
import com.my.hc.rpg.kingdom.simulator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.mail.mrgservice.MRGSBilling;
import ru.mail.mrgservice.MRGSPushNotificationHandler;

@RunWith(RobolectricTestRunner.class)
public class AndroidCallsTest {

    @Before
    public void setUp() {
        GameCallsTest.runTasksAtOnce();
    }

    /**
     * Shadow of the context's notification manager, which GameCallsTest also uses to count and
     * fetch posted notifications.
     */
    static ShadowNotificationManager notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void launchCreatesChannelsAndSendsTheAdvertisingId() {
        // setup() runs create, start, postCreate, resume and visible, so the channels and the id
        // message already exist when it returns.
        HustleCastleActivity activity = Robolectric.buildActivity(HustleCastleActivity.class).setup().get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The default channel has the fixed id hc_default and low importance; the important
        // channel takes its id from a string resource and has default importance.
        assertEquals(activity.getString(R.string.default_notification_channel_name), manager.getNotificationChannel("hc_default").getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("hc_default").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT,
                manager.getNotificationChannel(activity.getString(R.string.important_notification_channel_id)).getImportance());
        assertTrue(HustleCastleActivity.isApplicationActive());
        // The stub's UUID has 36 characters including hyphens, so this 32-hex-digit pattern
        // matches only if the hyphens were removed before sending.
        assertTrue(game().get(0).matches("MainObject\\.SetAdvertisingId [0-9a-f]{32}"));
        // No paid flag is set, so the purchase reaches the game as a failure, after the id
        // message.
        MRGSBilling.instance().buyItem("gems");
        assertEquals("MainObject.PurchaseFail gems", game().get(1));
    }

    @Test
    public void lifecycleSwitchesActivityAndPauseHidesTheKeyboard() {
        ActivityController<HustleCastleActivity> controller = Robolectric.buildActivity(HustleCastleActivity.class).setup();
        InputMethodManager imm = (InputMethodManager) controller.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first, so the check after pause proves that pause hid it.
        imm.showSoftInput(controller.get().getWindow().getDecorView(), 0);
        controller.pause();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // Stop marks the app inactive and restart marks it active again; the flag is read through
        // a static method, so it reflects the latest lifecycle step.
        controller.stop();
        assertFalse(HustleCastleActivity.isApplicationActive());
        controller.restart();
        assertTrue(HustleCastleActivity.isApplicationActive());
    }

    /**
     * Builds and creates a fresh messaging service for every message; a null aps leaves that key
     * out, so the test can cover a push with no payload.
     */
    private static void push(String aps, String ref) {
        Map<String, String> data = new HashMap<>();
        if (aps != null) {
            data.put("aps", aps);
        }
        data.put("ref", ref);
        Robolectric.buildService(HcFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void serverPushIsShownOnlyWhileTheAppIsInactive() {
        ActivityController<HustleCastleActivity> controller = Robolectric.buildActivity(HustleCastleActivity.class).setup();
        // The activity is still resumed here, so the push is dropped and nothing is posted.
        push("{\"alert\": \"Raid\", \"title\": \"War\", \"channel\": \"hc_important\"}", "7");
        ShadowNotificationManager notifications = notifications(controller.get());
        assertEquals(0, notifications.size());

        // After pause and stop the same push is posted, and its ref of 7 becomes the notification
        // id.
        controller.pause().stop();
        push("{\"alert\": \"Raid\", \"title\": \"War\", \"channel\": \"hc_important\"}", "7");
        Notification n = notifications.getNotification(7);
        assertEquals("War", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Raid", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("hc_important", n.getChannelId());
        assertEquals(R.layout.notification_custom, n.contentView.getLayoutId());
        // Tapping opens the activity, and the intent carries the id and the alert text as MRGS
        // extras.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HustleCastleActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(7, tap.getIntExtra("MRGSNotificationId", 0));
        assertEquals("Raid", tap.getStringExtra("MRGSNotificationMessage"));

        // A push with no title or channel falls back to the title Kingdom Simulator and the
        // hc_default channel.
        push("{\"alert\": \"Built\"}", "8");
        assertEquals("Kingdom Simulator", notifications.getNotification(8).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hc_default", notifications.getNotification(8).getChannelId());
    }

    @Test
    public void malformedServerPushesAreSkipped() {
        // The test starts in the background, so an empty shade can only mean the malformed pushes
        // were skipped.
        ActivityController<HustleCastleActivity> controller = Robolectric.buildActivity(HustleCastleActivity.class).setup().pause().stop();
        // Three bad cases: no aps key, an aps that is not JSON, and an alert that is not a string.
        push(null, "1");
        push("not json", "2");
        push("{\"alert\": 5}", "3");
        assertEquals(0, notifications(controller.get()).size());
    }

    @Test
    public void tokenRefreshSendsTheTokenThatDeviceReports() {
        // The refresh is checked through the push handler's first log entry, which must name the
        // same token that Device reports.
        Robolectric.buildService(HcFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals("send token " + Device.getPushNotificationToken(),
                ShadowLog.getLogsForTag(MRGSPushNotificationHandler.TAG).get(0).msg);
    }

    @Test
    public void permissionAnswersReachTheGame() {
        HustleCastleActivity activity = Robolectric.buildActivity(HustleCastleActivity.class).setup().get();
        // Clearing the log drops the launch messages, so game() holds only the two permission
        // answers.
        ShadowLog.clear();
        activity.onRequestPermissionsResult(5, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("MainObject.PermissionGranted android.permission.CAMERA",
                "MainObject.PermissionDenied android.permission.RECORD_AUDIO"), game());
    }

    @Test
    public void signInConnectsWithAnAccountAndDisconnectsOnStop() {
        Context context = RuntimeEnvironment.getApplication();
        // With a Google account present, the test expects an immediate connection and no
        // resolution activity.
        shadowOf(AccountManager.get(context)).addAccount(new Account("player@example.com", "com.google"));
        ActivityController<HustleCastleActivity> controller = Robolectric.buildActivity(HustleCastleActivity.class).setup();
        assertTrue(GmsAuthorization.instance.client.isConnected());
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        controller.pause().stop();
        assertFalse(GmsAuthorization.instance.client.isConnected());
    }

    @Test
    public void signInWithoutAnAccountStartsTheResolutionAndItsResultConnects() {
        // With no account the connection fails, and its resolution, an add-account screen, is
        // started for a result.
        ActivityController<HustleCastleActivity> controller = Robolectric.buildActivity(HustleCastleActivity.class).setup();
        assertFalse(GmsAuthorization.instance.client.isConnected());
        ShadowActivity.IntentForResult resolution = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, resolution.intent.getAction());

        // The account is added before either result, which shows that only RESULT_OK reconnects:
        // the cancelled result leaves the client disconnected even though an account now exists.
        shadowOf(AccountManager.get(controller.get())).addAccount(new Account("player@example.com", "com.google"));
        shadowOf(controller.get()).receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        assertFalse(GmsAuthorization.instance.client.isConnected());
        shadowOf(controller.get()).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        assertTrue(GmsAuthorization.instance.client.isConnected());
    }
}
