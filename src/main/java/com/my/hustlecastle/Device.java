/*
 * Static helpers Unity calls for device facts and haptics: memory use, free storage, locale codes,
 * push token, an emulator guess and vibration patterns. Methods read the current Unity activity
 * where they need a system service, and most swallow exceptions and return a fallback value
 * instead.
 */
package com.my.hustlecastle;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.StatFs;
import android.os.Vibrator;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public final class Device {
    
    private static String TAG = Device.class.getName();
    
    private Device() { }
    
    public static double getApplicationMemory() {
        
        double memory = 0.0d;
        
        try {
            ActivityManager amgr = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
            int[] pids = new int[1];
            pids[0] = android.os.Process.myPid();
            
            if (amgr != null) {
                Debug.MemoryInfo[] result = amgr.getProcessMemoryInfo(pids);
                if (result.length > 0) {
                    // Total PSS is reported in kilobytes, so dividing by 1024 gives megabytes;
                    // 204800 kB yields 200.0, and any failure leaves 0.0.
                    memory = result[0].getTotalPss() / 1024.0d;
                }
            }
        } catch(final Exception e) {
        }
        
        return memory;
    }

    // Returns the alpha-2 country code for this country.
    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }
    
    public static double getFreeSpace(String mountPoint) {
        
        double space = 0.0d;
        try {
            StatFs stat = new StatFs(mountPoint);
            // The long-returning getters exist only from API 18; older releases use the int
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Free megabytes are available blocks times block size over 1048576, so 262144
                // blocks of 4096 bytes gives 1024.0.
                space = (stat.getAvailableBlocksLong() / 1048576.0d) * stat.getBlockSizeLong();
            } else {
                space = (stat.getAvailableBlocks() / 1048576.0d) * stat.getBlockSize();
            }
        } catch(Exception e) {
        }
        
        return space;
    }
    
    // Returns the lowercase ISO 639 two-letter code for this language.
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getPushNotificationToken(){
        String sessionToken = null;
        try
        {
            // Null is returned when this call throws; the error is only logged.
            sessionToken = FirebaseInstanceId.getInstance().getToken();
        }
        catch (Exception e)
        {
            Log.d(TAG, "Failed to Firebase.getToken with error: " + (e.getMessage() == null ? "no message" : e.getMessage()));
        }

        return sessionToken;
    }

    public static boolean isEmulator() {
        try {
            // Matches common emulator build fingerprints, models, manufacturers and products; any
            // single match counts.
            return Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk".equals(Build.PRODUCT);
        } catch(final Exception e) {
        }

        // Reached only when reading the build fields throws, so an error is treated as an
        // emulator.
        return true;
    }

    public static boolean supportsVibro() {
        try {
            Activity act = UnityPlayer.currentActivity;
            Vibrator vibro = (Vibrator)act.getSystemService(Context.VIBRATOR_SERVICE);
            return vibro.hasVibrator();
        } catch(final Exception e) {
        }

        // Any failure, such as a missing activity or service, reports no vibrator.
        return false;
    }

    public static void vibrate(int id) {
        // Patterns alternate wait and vibrate durations in milliseconds, starting with a wait, so
        // {0, 25, 25, 50} buzzes 25 ms, pauses 25 ms and buzzes 50 ms; ids outside 1 to 6 keep
        // this default, the same as id 2.
        long[] timings = {0, 50};
        switch (id) {
            case 1:
                timings = new long[]{0, 25};
                break;
            case 2:
                timings = new long[]{0, 50};
                break;
            case 3:
                timings = new long[]{0, 75};
                break;
            case 4:
                timings = new long[]{0, 25, 25, 50};
                break;
            case 5:
                timings = new long[]{0, 50, 25, 25};
                break;
            case 6:
                timings = new long[]{0, 25, 25, 50, 25, 25, 25, 25};
                break;
        }
        Activity act = UnityPlayer.currentActivity;
        Vibrator vibro = (Vibrator)act.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibro != null) {
            // A repeat index of -1 plays the pattern once.
            vibro.vibrate(timings, -1);
        }
    }
}
