/*
 * Hides the keyboard through the decor view's window token, which every view in the activity's
 * window shares.
 */
package com.my.hustlecastle;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.unity3d.player.UnityPlayer;

public final class KeyboardController {

    private KeyboardController() { }

    // Hides the soft keyboard from the current activity's window.
    public static void onPause() {
        Activity activity = UnityPlayer.currentActivity;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing service skips the hide instead of throwing.
        if (imm != null) {
            // Flag 0 hides the keyboard even if it was shown explicitly, not only when it was
            // shown implicitly.
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}
