// Stand-in for the Upsight Android SDK: com.upsight.android.googlepushservices.internal.PushBroadcastReceiver.
// Push messages reach it from Google's push service, which delivers nothing here.
package com.upsight.android.googlepushservices.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
