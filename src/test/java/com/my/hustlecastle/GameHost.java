/*
 * main runs the single run test through JUnit, so that Robolectric builds the Android environment,
 * then prints any failure traces and exits with 0 or 1. run splits each input line into words,
 * echoes the line with "> " and dispatches it through command. Errors print with "! " and return
 * values with "= ", and deliver then prints the side effects. command handles the host words
 * itself; otherwise it finds a public method by name and argument count through reflection, and
 * convert turns each text argument into the parameter type. The fields carry state between lines:
 * the notifications already printed, the newest one for tap, the last vibration pattern and the
 * last answered permission request.
 */
package com.my.hustlecastle;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: launches HustleCastleActivity under Robolectric and reads the game's calls from
 * standard input, one a line: "Class.method arg ..." for a static method of a com.my.hustlecastle
 * class, or "method arg ..." for the running activity (quote an argument that holds spaces). It
 * also plays the device and the push server: "push key=value ...", "refresh" (the token), "tap"
 * (the newest notification), "background", "foreground", "grant" and "deny" (the pending
 * permission request). The app's log, and so every message to the game, goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemory.class)
public class GameHost {
    /**
     * A word is either a double-quoted run, with the quotes removed and the spaces kept, or a run
     * of non-space characters; quotes cannot be escaped, and an unmatched quote stays part of an
     * ordinary word.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private ActivityController<HustleCastleActivity> controller;
    /**
     * Notifications already printed, so deliver prints each one only once.
     */
    private final Set<Notification> shown = new HashSet<>();
    private Notification newest;
    /**
     * The last pattern printed, compared by reference and not by contents.
     */
    private long[] vibration;
    /**
     * The request already answered, so grant or deny cannot answer the same request twice.
     */
    private ShadowActivity.PermissionsRequest answered;

    public static void main(String[] args) {
        // Going through JUnitCore lets the Robolectric runner set up the Android classes before
        // run executes.
        Result result = JUnitCore.runClasses(GameHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Sending the shadow log to standard output is what makes the app's log, and so every game
        // message, visible to the caller.
        ShadowLog.stream = System.out;
        controller = Robolectric.buildActivity(HustleCastleActivity.class).setup();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            List<String> words = new ArrayList<>();
            // Example: Device.vibrate 6 becomes [Device.vibrate, 6]; a line of only spaces gives
            // no words and is skipped without an echo.
            for (Matcher m = WORD.matcher(line); m.find(); ) {
                words.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            if (words.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(words.get(0), words.subList(1, words.size()), line);
            } catch (InvocationTargetException e) {
                System.out.println("! " + e.getCause());
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            // deliver runs even after an error, so the effects of a call that failed partway are
            // still printed.
            deliver();
        }
    }

    private void command(String name, List<String> args, String line) throws Exception {
        HustleCastleActivity activity = controller.get();
        switch (name) {
            case "push":
                Map<String, String> data = new HashMap<>();
                // The raw line is split only at whitespace that comes before a key and "=", so a
                // value may hold spaces: push aps={"alert": "Raid"} ref=7 gives aps and ref; a
                // pair with no "=" gets an empty value.
                for (String pair : line.trim().substring(name.length()).trim().split("\\s+(?=[\\w.]+=)")) {
                    String[] kv = pair.split("=", 2);
                    data.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                Robolectric.buildService(HcFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
                return;
            case "refresh":
                Robolectric.buildService(HcFirebaseInstanceIDService.class).create().get().onTokenRefresh();
                return;
            case "tap":
                // newest is the last new notification deliver printed; a tap replays its content
                // intent into the running activity as a new intent.
                if (newest == null) {
                    System.out.println("! no notification to tap");
                } else {
                    controller.newIntent(shadowOf(newest.contentIntent).getSavedIntent());
                }
                return;
            case "background":
                controller.pause().stop();
                return;
            case "foreground":
                // foreground goes back through restart and resume, mirroring background's pause
                // and stop.
                controller.restart().resume();
                return;
            case "grant":
            case "deny":
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // The shadow keeps returning the last request, so a reference comparison with the
                // answered one tells a new request from an old one.
                if (request == null || request == answered) {
                    System.out.println("! no pending permission request");
                    return;
                }
                answered = request;
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, name.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (name.equals("grant")) {
                    // A grant is also recorded on the application, so later permission checks pass
                    // as well as the callback.
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                // Every permission in the request gets the same answer, delivered through the
                // activity's own callback.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                return;
        }
        // No dot means a method of the running activity; otherwise the text before the last dot
        // names a class in com.my.hustlecastle, so "Billing.buy gems" calls Billing.buy with one
        // argument.
        int dot = name.lastIndexOf('.');
        Class<?> type = dot < 0 ? HustleCastleActivity.class : Class.forName("com.my.hustlecastle." + name.substring(0, dot));
        Method method = null;
        // getMethods lists only public methods, inherited ones included; among overloads with the
        // same argument count the last one found wins.
        for (Method candidate : type.getMethods()) {
            if (candidate.getName().equals(name.substring(dot + 1)) && candidate.getParameterCount() == args.size()) {
                method = candidate;
            }
        }
        if (method == null) {
            System.out.println("! no method " + name + " with " + args.size() + " arguments");
            return;
        }
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = convert(args.get(i), method.getParameterTypes()[i]);
        }
        // Static methods get no target; any instance method is always called on the running
        // activity.
        Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : activity, values);
        // Void methods print nothing; any other method prints its result, null included.
        if (method.getReturnType() != void.class) {
            System.out.println("= " + result);
        }
    }

    /**
     * A bad number throws here, and run prints the error; a word that names an existing file
     * registers that path's real sizes, whatever the parameter type.
     */
    private static Object convert(String word, Class<?> type) {
        File file = new File(word);
        if (file.exists()) {
            // Robolectric's StatFs knows only registered paths: hand it this machine's figures.
            ShadowStatFs.registerStats(file, (int) (file.getTotalSpace() / 4096),
                    (int) (file.getFreeSpace() / 4096), (int) (file.getUsableSpace() / 4096));
        }
        if (type == int.class) return Integer.parseInt(word);
        if (type == long.class) return Long.parseLong(word);
        if (type == double.class) return Double.parseDouble(word);
        if (type == boolean.class) return Boolean.parseBoolean(word);
        // Arrays are written comma-separated without spaces, so a,b gives two elements.
        if (type == String[].class) return word.split(",");
        // Any other type, boxed types included, receives the word unchanged.
        return word;
    }

    // Fires the alarms that are due and delivers their broadcasts.
    static void fireDueAlarms(Context context) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only alarms whose time has passed fire; later ones stay scheduled for a later call.
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
        // Idling the main looper runs the broadcasts the fired alarms queued, so their
        // notifications exist when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Prints a new vibration, delivers the alarms that are due and prints each new notification.
    private void deliver() {
        long[] pattern = shadowOf((Vibrator) controller.get().getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
        if (pattern != vibration) {
            vibration = pattern;
            System.out.println("vibrate " + Arrays.toString(pattern));
        }
        Context context = controller.get().getApplicationContext();
        fireDueAlarms(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every active notification is checked on each call, and shown keeps repeats from
        // printing; the last new one in the list becomes the target for tap.
        for (StatusBarNotification status : shadowOf(manager).getActiveNotifications()) {
            Notification n = status.getNotification();
            if (shown.add(n)) {
                newest = n;
                System.out.println("notification " + status.getId() + " [" + n.getChannelId() + "] "
                        + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
            }
        }
    }
}
