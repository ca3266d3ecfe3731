// Stand-in for the Google Play APK Expansion downloader library (with its LVL licence check): com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {

    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

    /** An IDownloaderService that forwards each call to the service behind the messenger. */
    public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                msg.replyTo = clientMessenger;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.w("DownloaderService", "Service is gone", e);
                }
            }
        };
    }
}
