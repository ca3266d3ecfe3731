package com.telvator.bfglib.bfgHelpCenter;

import android.content.Context;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

/**
 * The help center's calls into the Zendesk SDK.
 */
public class bfgZendeskManager {
    private static final String TAG = "bfgZendeskManager";

    /**
     * Sets Zendesk up for the help center, with the anonymous identity that the contact-us form
     * fills in with the user's email.
     */
    public static void initialize(Context context) {
        // Identity is set only after init, on the same config.
        ZendeskConfig.INSTANCE.init(context);
        ZendeskConfig.INSTANCE.setIdentity(new AnonymousIdentity.Builder().build());
    }

    /**
     * Asks Zendesk for the mobile SDK settings; the SDK stores what it gets, and the help center
     * checks for them before each Zendesk screen.
     */
    public static void fetchZendeskMobileSettings() {
        // Asynchronous; both callbacks only log, so a failure leaves the settings unfetched and
        // nothing here retries.
        ZendeskConfig.INSTANCE.provider().sdkSettingsProvider().getSettings(new ZendeskCallback<SafeMobileSettings>() {
            @Override
            public void onSuccess(SafeMobileSettings mobileSettings) {
                bfgLog.d(TAG, "Zendesk mobile settings fetched");
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                bfgLog.e(TAG, "Zendesk mobile settings fetch failed: " + errorResponse.getReason());
            }
        });
    }
}
