// Stand-in for the Unity engine's player: the engine itself is not rebuilt. A message to the game
// is logged under the tag "Unity", so the start prints it and tests read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String text) {
        // Nothing reaches a game object here, whereas Unity would call the named method on it.
        Log.i(TAG, gameObject + "." + method + " " + text);
    }
}
