/*
 * Receives Firebase token refreshes and hands the new token to the MRGS push handler for upload,
 * logging instead of failing if that throws.
 */
package com.my.hustlecastle;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ru.mail.mrgservice.MRGSPushNotificationHandler;

public class HcFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "HcFIIDS";

    /**
     * Refresh Firebase Instance token
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        try
        {
            MRGSPushNotificationHandler.sendTokenToServerAsync(FirebaseInstanceId.getInstance().getToken());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Fail to refresh GCM token " + e.getMessage());
        }

        // The token is fetched again here just for logging, so this runs even when the upload step
        // failed.
        Log.d(TAG, "Refreshed token: " + FirebaseInstanceId.getInstance().getToken());
    }
}
