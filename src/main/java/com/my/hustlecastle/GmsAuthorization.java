/*
 * Ties the activity lifecycle to one shared GoogleApiClient and retries the connection after a
 * sign-in resolution. The shared instance registers itself for both the connection callbacks and
 * the failure callbacks. onCreate must run before onStart, onStop or onActivityResult, because all
 * of them use client. A failure with a resolution launches it on the Unity activity under
 * RC_SIGN_IN.
 */
package com.my.hustlecastle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.unity3d.player.UnityPlayer;

/**
 * Holds the Google Play games connection while the activity runs: built in onCreate, connected
 * in onStart, disconnected in onStop. A failed connection with a resolution starts it for a result.
 */
public class GmsAuthorization implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static final GmsAuthorization instance = new GmsAuthorization();
    private static String TAG = GmsAuthorization.class.getName();
    static final int RC_SIGN_IN = 9001;

    /**
     * Null until onCreate runs; the tests read it directly to check isConnected.
     */
    GoogleApiClient client;

    public void onCreate() {
        client = new GoogleApiClient.Builder(UnityPlayer.currentActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public void onStart() {
        client.connect();
    }

    public void onStop() {
        client.disconnect();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes are ignored, and only RESULT_OK retries, so a cancelled
        // resolution leaves the client disconnected.
        if (requestCode == RC_SIGN_IN) {
            Log.d(TAG, "sign-in resolution result: " + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                client.connect();
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "connected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "connection failed: " + result.getErrorCode());
        if (result.hasResolution()) {
            // A failure without a resolution is only logged, and no retry follows.
            result.startResolutionForResult(UnityPlayer.currentActivity, RC_SIGN_IN);
        }
    }
}
