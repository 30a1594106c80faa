// Stand-in for Firebase: there is no Firebase project to connect to, so initialising does nothing.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    /**
     * This returns nothing and does nothing, whereas Firebase's initializeApp returns a
     * FirebaseApp.
     */
    public static void initializeApp(Context context) {
    }
}
