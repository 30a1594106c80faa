/*
 * Robolectric tests for the calls the game makes into the Java side: billing, localized prices,
 * device figures, vibration, local notifications and the navigation bar. Before each test a fresh
 * activity starts with background tasks run inline, and the log is then cleared, so game() returns
 * only what the test caused. The static helpers game, useCatalogue and runTasksAtOnce are shared
 * with AndroidCallsTest. fireDueAlarms comes from GameHost.
 */
package com.my.hustlecastle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import com.my.hc.rpg.kingdom.simulator.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.mail.mrgservice.MRGSBilling;

@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
    private ActivityController<HustleCastleActivity> controller;

    // The messages that reached the game, as "MainObject.METHOD TEXT".
    static List<String> game() {
        List<String> messages = new ArrayList<>();
        // Entries come back in log order, so index 0 is the first message logged since the last
        // clear.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Writes the JSON to a temp file that is deleted when the JVM exits, then publishes its path
     * through the MRGSBilling products property; the property is never cleared, so it stays set
     * for later tests.
     */
    static void useCatalogue(String json) throws Exception {
        File file = File.createTempFile("products", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        System.setProperty(MRGSBilling.PRODUCTS_PROPERTY, file.getPath());
    }

    // The advertising id task runs at once, so that its message comes before the test's own.
    static void runTasksAtOnce() {
        // Runnable::run executes each AsyncTask on the calling thread instead of queuing it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Before
    public void launch() {
        runTasksAtOnce();
        controller = Robolectric.buildActivity(HustleCastleActivity.class).setup();
        // Clearing after setup drops the launch messages, such as the advertising id, from game().
        ShadowLog.clear();
    }

    @Test
    public void productsInfoReachesTheGameForKnownSkus() throws Exception {
        // The four products cover an amount that fits in an int, one past int range, one with no
        // currency and one with no amount.
        useCatalogue("{\"int\": {\"price\": \"$1.99\", \"price_amount_micros\": 1990000, \"price_currency_code\": \"USD\"},"
                + "\"long\": {\"price\": \"x\", \"price_amount_micros\": 4990000000, \"price_currency_code\": \"RUB\"},"
                + "\"nocurrency\": {\"price\": \"$3\", \"price_amount_micros\": 3000000},"
                + "\"noamount\": {\"price\": \"4 EUR\", \"price_currency_code\": \"EUR\"}}");
        // Unknown skus are left out of the reply; the call with only an unknown sku adds no
        // message, since exactly one message is expected.
        Billing.getProductsInfo("int;long;unknown;nocurrency;noamount");
        Billing.getProductsInfo("unknown");
        // The price is rebuilt from micros and currency when both exist (4990000000 becomes "4 990
        // RUB"); otherwise the store's price text is kept ("$3", "4 EUR").
        assertEquals(Arrays.asList("MainObject.LoadProductsDidFinished {\"products\":["
                + "{\"sku\":\"int\",\"amount\":1990000,\"currency\":\"USD\",\"price\":\"1.99 USD\"},"
                + "{\"sku\":\"long\",\"amount\":4990000000,\"currency\":\"RUB\",\"price\":\"4 990 RUB\"},"
                + "{\"sku\":\"nocurrency\",\"amount\":3000000,\"price\":\"$3\"},"
                + "{\"sku\":\"noamount\",\"currency\":\"EUR\",\"price\":\"4 EUR\"}]}"), game());
    }

    @Test
    public void buyFailsUnpaidAndCompletesPaid() {
        // The first buy runs unpaid and fails; finally resets the flag, so a failed assertion
        // cannot leave later tests paid.
        Billing.buy("gems");
        MRGSBilling.instance().setPaidForTest(true);
        try {
            Billing.buy("gems");
        } finally {
            MRGSBilling.instance().setPaidForTest(false);
        }
        // A failure with a null item still sends PurchaseFail, with an empty argument.
        Billing.instance.purchaseFail(MRGSBilling.instance(), null, "[MRGS] cancelled");
        assertEquals(Arrays.asList("MainObject.PurchaseFail gems", "MainObject.PurchaseComplete gems",
                "MainObject.PurchaseFail "), game());
    }

    @Test
    public void localizedPriceGroupsThousandsAndKeepsFourDecimals() {
        // 1234990000 micros is 1234.99, with thousands split by a space; 123456 micros is
        // 0.123456, which rounds to 0.1235; 5000000 is 5 and gets no decimal point.
        assertEquals("1 234.99 USD", Billing.getLocalizedPrice(1234990000L, "USD"));
        assertEquals("0.1235 EUR", Billing.getLocalizedPrice(123456L, "EUR"));
        assertEquals("5 RUB", Billing.getLocalizedPrice(5000000L, "RUB"));
    }

    @Test
    @Config(shadows = ShadowProcessMemory.class)
    public void deviceFiguresComeFromTheHost() {
        // 2048 available blocks of 4096 bytes make 8388608 bytes, which reads back as 8.0, so the
        // result is in megabytes; a null path gives 0.
        ShadowStatFs.registerStats("/data", 4096, 2048, 2048);
        assertEquals(8.0, Device.getFreeSpace("/data"), 0);
        assertEquals(0.0, Device.getFreeSpace(null), 0);
        // 204800 kB of PSS reads back as 200, so application memory is also reported in megabytes.
        ShadowProcessMemory.totalPssKb = () -> 204800;
        assertEquals(200.0, Device.getApplicationMemory(), 0);
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is swapped for de-AT only inside try and restored
        // in finally.
        Locale.setDefault(new Locale("de", "AT"));
        try {
            assertEquals("AT", Device.getCountry());
            assertEquals("de", Device.getLanguage());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void emulatorIsToldFromBuildProperties() {
        // A phone's build values must not look like an emulator; changing only the brand and the
        // device to generic values flips the answer.
        ShadowBuild.setFingerprint("samsung/o1sxxx/o1s:14/UP1A/S901BXXU:user/release-keys");
        ShadowBuild.setModel("SM-G991B");
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setDevice("o1s");
        ShadowBuild.setProduct("o1sxxx");
        assertFalse(Device.isEmulator());
        ShadowBuild.setBrand("generic");
        ShadowBuild.setDevice("generic_x86");
        assertTrue(Device.isEmulator());
    }

    @Test
    public void vibratePlaysPatterns() {
        Vibrator vibrator = (Vibrator) controller.get().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(Device.supportsVibro());
        // Each number selects a fixed pattern of alternating wait and buzz times in ms: 6 gives a
        // run of short pulses, 7 a single 50 ms buzz with no wait.
        Device.vibrate(6);
        assertArrayEquals(new long[]{0, 25, 25, 50, 25, 25, 25, 25}, shadowOf(vibrator).getPattern());
        Device.vibrate(7);
        assertArrayEquals(new long[]{0, 50}, shadowOf(vibrator).getPattern());
        // supportsVibro follows the vibrator's hasVibrator answer.
        shadowOf(vibrator).setHasVibrator(false);
        assertFalse(Device.supportsVibro());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return AndroidCallsTest.notifications(controller.get());
    }

    /**
     * Notifications are scheduled through AlarmManager, so one appears only after its due alarm
     * fires and its broadcast runs.
     */
    private void fireDueAlarms() {
        GameHost.fireDueAlarms(controller.get());
    }

    @Test
    public void postedNotificationShowsWhenItsAlarmFiresAndItsTapReachesTheGame() {
        // A delay of 0 makes the alarm due at once; the tap, delivered through newIntent, sends
        // the payload castle to the game.
        PushNotifications.postNotification("Castle", "Come back", 0, "castle", "hc_important");
        fireDueAlarms();
        assertEquals(1, notifications().size());
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("Castle", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("hc_important", n.getChannelId());
        assertEquals(R.layout.notification_custom, n.contentView.getLayoutId());
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(Arrays.asList("MainObject.PushNotificationClicked castle"), game());
    }

    @Test
    public void idsAdvanceAndCancelAllRestartsThem() {
        // Cancelling first restarts the id counter, so ids start at 1 whatever earlier tests
        // posted.
        PushNotifications.cancelAllNotifications();
        PushNotifications.postNotification("Now", "a", 0, null, null);
        // Only the first notification is due; the second, 3600 seconds out, stays scheduled with
        // id 2.
        PushNotifications.postNotification("Later", "b", 3600, null, null);
        fireDueAlarms();
        // A null channel falls back to hc_default.
        assertEquals("hc_default", notifications().getNotification(1).getChannelId());
        assertEquals(2, shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("NOTIFICATION_ID", 0));

        PushNotifications.cancelAllNotifications();
        assertEquals(0, notifications().size());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // After cancelling everything, the counter restarts and the next id is 1 again.
        PushNotifications.postNotification("Again", "c", 3600, null, null);
        assertEquals(1, shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("NOTIFICATION_ID", 0));
    }

    @Test
    public void navigationBarIsHidden() {
        controller.get().setFlagsToHideNavigationBar();
        // Masking with the three flags checks that they are set and ignores any other flags the
        // activity adds.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(flags, controller.get().getWindow().getDecorView().getSystemUiVisibility() & flags);
    }
}
