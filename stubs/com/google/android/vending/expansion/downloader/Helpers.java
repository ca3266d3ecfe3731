// Stand-in for the Google Play APK Expansion downloader library: com.google.android.vending.expansion.downloader.Helpers.
package com.google.android.vending.expansion.downloader;

import com.quanevo.cc5.R;

public class Helpers {

    /** The text resource that describes a downloader state to the user. */
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_IDLE:
                return R.string.state_idle;
            case IDownloaderClient.STATE_DOWNLOADING:
                return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED:
                return R.string.state_completed;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                return R.string.state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                return R.string.state_failed_sdcard_full;
            case IDownloaderClient.STATE_FAILED_CANCELED:
                return R.string.state_failed_cancelled;
            case IDownloaderClient.STATE_FAILED:
                return R.string.state_failed;
            // The library gives the fetching, connecting and paused states their own text; this
            // stub has no such states, so they all land on state_unknown.
            default:
                return R.string.state_unknown;
        }
    }
}
