// Stand-in for the Facebook Android SDK 4.x: com.facebook.appevents.AppEventsLogger (no events server here).
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }
}
