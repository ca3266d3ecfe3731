// Stand-in for the Google Play APK Expansion downloader library (with its LVL licence check): com.google.android.vending.expansion.downloader.impl.DownloaderService.
// Each start runs the licence check first; the licence server here always refuses, so the
// download never begins and the service reports STATE_FAILED_UNLICENSED to its client.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {

    public static final String EXTRA_PENDING_INTENT = "EPI";
    public static final String EXTRA_VERSION_CODE = "EVC";

    private static final String LOG_TAG = "DownloaderService";

    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClientMessenger;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClientMessenger = msg.replyTo;
                sendState();
            }
        }
    });

    /** The licensing public key (Base64) that verifies the licence server's answers. */
    public abstract String getPublicKey();

    /** The salt that obfuscates the stored licence answers. */
    public abstract byte[] getSALT();

    /** The receiver that restarts this service when a retry alarm fires. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The licence server reachable from here refuses every check.
        Log.w(LOG_TAG, "Licence check refused for version " + intent.getIntExtra(EXTRA_VERSION_CODE, 0));
        // getPublicKey, getSALT and getAlarmReceiverClassName are never consulted here, unlike the
        // library, whose licence check uses them.
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void setState(int state) {
        mState = state;
        sendState();
    }

    private void sendState() {
        if (mClientMessenger == null) {
            return;
        }
        try {
            mClientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Client is gone", e);
            mClientMessenger = null;
        }
    }
}
