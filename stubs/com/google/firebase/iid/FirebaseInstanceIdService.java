// Stand-in for Firebase Instance ID (pre-2019): com.google.firebase.iid.FirebaseInstanceIdService.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Told of a new instance id token through onTokenRefresh; it takes no bindings. */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
