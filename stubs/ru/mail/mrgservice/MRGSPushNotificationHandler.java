// Stand-in for MRGS push handling: there is no MRGS server, so the token it would send is logged.
package ru.mail.mrgservice;

import android.util.Log;

public class MRGSPushNotificationHandler {
    public static final String TAG = "MRGSPush";

    public static void sendTokenToServerAsync(String token) {
        Log.d(TAG, "send token " + token);
    }

    public interface MRGSPushNotificationDelegate {
        void receivedNotification(int id, String title, String message, boolean active);

        void clickOnNotification(int id, String title, String message, boolean active);
    }
}
