/*
 * Forwards the activity's permission answers to the game as one Unity message per permission, in
 * request order.
 */
package com.my.hustlecastle;

import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class Permissions {
    private static String TAG = Permissions.class.getName();

    private Permissions() { }

    /**
     * Sends each answer to the Unity object "MainObject": PermissionGranted or PermissionDenied
     * with the permission's name.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: " + requestCode);
        // Looping only to the shorter array keeps mismatched lengths from indexing past either
        // one; extra entries are dropped, and empty arrays send nothing.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            UnityPlayer.UnitySendMessage(
                    "MainObject",
                    grantResults[i] == PackageManager.PERMISSION_GRANTED ? "PermissionGranted" : "PermissionDenied",
                    permissions[i]);
        }
    }
}
