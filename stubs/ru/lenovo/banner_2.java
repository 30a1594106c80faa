// Stand-in for the ad banner SDK: ad services are not rebuilt, so it shows nothing.
package ru.lenovo;

import android.app.Activity;

public class banner_2 {
    public static void lenovo(Activity activity) {
    }
}
