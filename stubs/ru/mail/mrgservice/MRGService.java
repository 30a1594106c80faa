// Stand-in for the MRGS service: the maker's SDK and its servers can't be had, so starting,
// stopping and push set-up are only logged.
package ru.mail.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MRGService {
    private static final String TAG = "MRGService";
    private static MRGService instance;

    public static void service(Context context, MRGServiceDelegate delegate, String appId, String secret) {
        Log.d(TAG, "service " + appId);
        instance = new MRGService();
    }

    public static MRGService instance() {
        return instance;
    }

    public void initPush(MRGSPushNotificationHandler.MRGSPushNotificationDelegate pushDelegate) {
        Log.d(TAG, "initPush");
    }

    public void onStart(Activity activity) {
        Log.d(TAG, "onStart " + activity.getLocalClassName());
    }

    public void onStop(Activity activity) {
        Log.d(TAG, "onStop " + activity.getLocalClassName());
    }
}
