/*
 * Gathers per-session SDK stats in one static bfgSDKReportingParams. beginLogSession creates it,
 * and the update methods fill in survey, rate-prompt and GDN fields and set sShouldSendEvent.
 * sendSDKStats then sends them once as an "sdkSessionEnd" custom event. beginLogSession must run
 * before any update, since each update writes into sReportingParams.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;

public class bfgReportingInternal extends bfgReporting {
    /**
     * Set by any update that stored data, and cleared after sending, so sendSDKStats sends nothing
     * when no data arrived.
     */
    private static boolean sShouldSendEvent;
    private static bfgSDKReportingParams sReportingParams;

    public static void beginLogSession() {
        // Replaces any earlier stats object, so fields set in a previous session are discarded.
        sReportingParams = new bfgSDKReportingParams();
        sReportingParams.eventData = new bfgPremiumEventData();
    }

    public static void updateRatingData(int sdkSurveyQuestion1, int sdkSurveyQuestion2, int sdkSurveyQuestion3, String sdkSurveyText) {
        // If this data has been set, then send the event
        sReportingParams.eventData.sdkSurveyQuestion1 = sdkSurveyQuestion1;
        sReportingParams.eventData.sdkSurveyQuestion2 = sdkSurveyQuestion2;
        sReportingParams.eventData.sdkSurveyQuestion3 = sdkSurveyQuestion3;
        sReportingParams.eventData.sdkSurveyText = sdkSurveyText;
        sShouldSendEvent = true;
    }

    public static void updateRatingType(String ratePromptType) {
        // If this data has been set, then send the event
        sReportingParams.eventData.ratePromptType = ratePromptType;
        sShouldSendEvent = true;
    }

    public static void updateGDNStats() {
        // Lets insert 0 into the string for any GDN calls still in progress
        if (sDynamicGDNInProgress) {
            // A request still pending gets "0", so a response of 200 followed by a pending request
            // gives "[200, 0]".
            sGdnDynamicResponseCode.add("0");
            sDynamicGDNInProgress = false;
        }

        if (sStaticGDNInProgress) {
            sGdnStaticResponseCode.add("0");
            sStaticGDNInProgress = false;
        }

        // GDN fields are copied and marked for sending only when dashboard_active is 1; either way
        // the tallies are reset below, so data gathered while inactive is discarded.
        int active = bfgSettings.getInteger("dashboard_active", 0);

        if (active == 1) {
            sReportingParams.eventData.gdnDynamicResponseCode = sGdnDynamicResponseCode.toString();
            sReportingParams.eventData.gdnStaticResponseCode = sGdnStaticResponseCode.toString();

            sReportingParams.eventData.gdnTabTapCount = sGdnTabTapCount;
            sReportingParams.eventData.gdnIconTapCount = sGdnIconTapCount;
            sReportingParams.eventData.gdnFeatureTapCount = sGdnFeatureTapCount;
            sReportingParams.eventData.gdnStaticShown = sGdnStaticShown ? 1 : 0;
            sReportingParams.eventData.gdnDynamicShown = sGdnDynamicShown ? 1 : 0;
            sReportingParams.eventData.gdnNotShown = sGdnNotShownWhenNeeded ? 1 : 0;
            sReportingParams.eventData.gdnNoInternet = sGdnNoInternet ? 1 : 0;

            sShouldSendEvent = true;
        }

        resetGDNCounters();
    }

    public static void sendSDKStats() {
        if (sShouldSendEvent) {

            bfgMTSWrapperParams params = new bfgMTSWrapperParams();
            params.populateWithDefaultValues();
            params.eventType = "custom";
            params.data = sReportingParams;
            sReportingParams.eventName = "sdkSessionEnd";

            String custom_endpoint = "/custom/v1/";
            String reporting_url = urlForEndpoint("/telemetry", custom_endpoint);
            // Sent as a non-KPI "custom" event, so the reportingPercentage rule applies, and the
            // flag below is cleared even if that rule drops the event.
            bfgReporting.sharedInstance().sendEventImmediately(params, reporting_url, false);
            sShouldSendEvent = false;
        }
    }
}
