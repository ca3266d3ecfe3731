// Stand-in for the Tune (HasOffers) attribution SDK: com.tune.ma.application.TuneActivity (session tracking; sessions
// are reported to the attribution server, which is not reachable here).
package com.tune.ma.application;

import android.app.Activity;

public class TuneActivity {

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }
}
