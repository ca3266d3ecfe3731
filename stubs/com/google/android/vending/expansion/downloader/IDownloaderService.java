// Stand-in for the Google Play APK Expansion downloader library (with its LVL licence check): com.google.android.vending.expansion.downloader.IDownloaderService.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {

    /** Registers the client's messenger with the service, which answers with its current state. */
    void onClientUpdated(Messenger clientMessenger);
}
