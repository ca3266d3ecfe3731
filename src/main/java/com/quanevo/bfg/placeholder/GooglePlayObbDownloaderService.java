package com.quanevo.bfg.placeholder;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The expansion-file download service: supplies the licensing key, the salt and the alarm
 * receiver to the downloader library. No licensing key ships with this build.
 */
public class GooglePlayObbDownloaderService extends DownloaderService {

    private static final String BASE64_PUBLIC_KEY = "";

    /**
     * The same array is returned on every call, so a caller that writes into it changes it for all
     * later calls.
     */
    private static final byte[] SALT = new byte[] {
            3, 41, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84
    };

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // Built from the class object, so renaming the receiver class keeps this name in step.
        return GooglePlayObbAlarmReciever.class.getName();
    }
}
