// Stand-in for the Google Play APK Expansion downloader library (with its LVL licence check): com.google.android.vending.expansion.downloader.DownloadProgressInfo.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {

    public long mOverallTotal;
    public long mOverallProgress;
}
