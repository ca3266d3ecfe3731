/*
 * Collects the SDK's analytics and telemetry events. Each public log method wraps its payload in a
 * bfgMTSWrapperParams with an event type, builds a URL from a topic and an endpoint, and calls
 * sendEventImmediately. That method drops throttled non-KPI events and passes the rest to
 * bfgEventReporter. The lazily created singleton is a bfgReportingInternal, and creating it
 * initialises bfgEventReporter, resets the GDN tallies and picks the server environment from
 * manifest meta-data. Session start and end share mSessionStartDate, so sendSessionStartEvent must
 * run before sendSessionEnd. The static GDN fields are tallies shared with bfgReportingInternal,
 * which copies them into its session stats and then resets them.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public abstract class bfgReporting {
    private static final String TAG = "bfgReporting";
    /**
     * Manifest meta-data key that is read once, when the singleton is made; only the exact value
     * "test" changes the environment, and anything else leaves "prod".
     */
    private static final String BFG_MTS_ENVIRONMENT_METADATA_KEY = "com.telvator.BFGEnviron";
    private static final String BFG_MTS_ENVIRONMENT_TEST = "test";
    private static final String BFG_MTS_ENVIRONMENT_PROD = "prod";

    /**
     * volatile so that the double-checked lock in sharedInstance publishes a fully set up instance
     * to threads that skip the lock.
     */
    private static volatile bfgReporting sSharedInstance = null;
    /**
     * GDN state is static and shared with bfgReportingInternal; resetGDNCounters sets it up, and
     * the two response-code vectors stay null until that first runs.
     */
    protected static boolean sDynamicGDNInProgress;
    protected static boolean sStaticGDNInProgress;
    /**
     * Each entry is a response code as a decimal string, and "0" marks a request still pending
     * when stats were gathered; Vector.toString later turns codes 200 and 0 into "[200, 0]".
     */
    protected static Vector<String> sGdnDynamicResponseCode;
    protected static Vector<String> sGdnStaticResponseCode;
    protected static int sGdnTabTapCount;
    protected static int sGdnIconTapCount;
    protected static int sGdnFeatureTapCount;
    protected static boolean sGdnNoInternet;
    protected static boolean sGdnStaticShown;
    protected static boolean sGdnDynamicShown;
    protected static boolean sGdnNotShownWhenNeeded;
    private String mMtsEnvironment;

    private Date mSessionStartDate;
    public static final String BFG_SESSION_STARTED_TYPE_LAUNCH = "launch";
    public static final String BFG_SESSION_STARTED_TYPE_RESUME = "resume";
    public static final String BFG_SESSION_STARTED_TYPE_PUSH = "push_notification";
    public static final String BFG_SESSION_STARTED_TYPE_LOCAL = "local_notification";
    public static final String BFG_SESSION_STARTED_TYPE_DEEP_LINK = "deep_link";

    public static final String BFG_SESSION_END_EVENT_FAS = "FAS";
    public static final String BFG_SESSION_END_EVENT_NOTIFICATION = "notification";
    public static final String BFG_SESSION_END_EVENT_GAME_FINDER = "gamefinder";
    public static final String BFG_SESSION_END_EVENT_RATE = "rate";

    private static final String BFG_MTS_REPORTING_TOPIC = "/reporting";
    private static final String BFG_MTS_TELEMETRY_TOPIC = "/telemetry";
    private static final String BFG_MTS_MSGTRACKING_TOPIC = "/msgtracking";

    public static final String BFG_REPORTING_EVENT_FAILED_NOTIFICATION = "reporting_event_failed";
    public static final String BFG_REPORTING_EVENT_SUCCEEDED_NOTIFICATION = "reporting_event_succeeded";

    /**
     * Bit flags: the two single IDs are 1 and 2, and ALL is their OR, 3, so one mask can select
     * either tracker or both.
     */
    public static final int BFG_REPORTING_TRACKER_ID_TUNE = 1;
    public static final int BFG_REPORTING_TRACKER_ID_BIG_FISH = 1 << 1;
    public static final int BFG_REPORTING_TRACKER_ID_ALL = BFG_REPORTING_TRACKER_ID_TUNE | BFG_REPORTING_TRACKER_ID_BIG_FISH;

    protected bfgReporting() {

    }

    public static bfgReporting sharedInstance() {
        // Reads the volatile field once into a local, so the common already-created path costs one
        // volatile read and returns the same object it checked.
        bfgReporting localInstance = sSharedInstance;
        if (localInstance == null) {
            synchronized (bfgReporting.class) {
                localInstance = sSharedInstance;
                if (localInstance == null) {
                    // The field is assigned only after the rest of the setup runs, so another
                    // thread passing the unlocked check never sees a partly set up instance.
                    localInstance = new bfgReportingInternal();

                    // Setup order matters: bfgEventReporter is ready before the instance can send
                    // anything, and initLogSession creates the GDN vectors that the response-code
                    // setters append to.
                    bfgEventReporter.initialize();
                    localInstance.initLogSession();
                    bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");

                    // Read if the developer has set the environment that they would like to use.
                    Context context = bfgManager.getBaseContext();
                    // Starts at prod, so a null context, absent meta-data or a failed lookup all
                    // leave production selected.
                    localInstance.mMtsEnvironment = BFG_MTS_ENVIRONMENT_PROD;
                    if (context != null) {
                        try {
                            PackageManager packageManager = context.getPackageManager();
                            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                            Bundle appMetaData = appInfo.metaData;
                            if (appMetaData.containsKey(BFG_MTS_ENVIRONMENT_METADATA_KEY)) {
                                String mtsEnvironment = appMetaData.getString(BFG_MTS_ENVIRONMENT_METADATA_KEY, BFG_MTS_ENVIRONMENT_PROD);
                                if (mtsEnvironment.equals(BFG_MTS_ENVIRONMENT_TEST)) {
                                    localInstance.mMtsEnvironment = BFG_MTS_ENVIRONMENT_TEST;
                                }
                            }
                        }
                        catch (PackageManager.NameNotFoundException | NullPointerException e) { }
                    }
                    sSharedInstance = localInstance;
                }
            }
        }

        return localInstance;
    }

    public static void initialize() {
        sharedInstance();
    }

    public static synchronized void destroy() {
        sSharedInstance = null;
    }

    /**
     * Concatenates base + topic + endpoint + app identifier, and the debug setting, when present,
     * replaces the default base. For example, "/telemetry" and "/custom/v1/" give base +
     * "/telemetry/custom/v1/" + the app id; the path slashes come only from the topic and endpoint
     * strings.
     */
    public static String urlForEndpoint(String topic, String endpoint) {
        String endpoint_url = bfgSettings.getString(bfgSettings.BFG_SETTING_MOBILE_SERVICE_DBG, "https://" + "mobile.telvator.com");
        return endpoint_url + topic + endpoint + bfgUtils.getAppIdentifier();
    }

    /**
     * Zeroes every tally and clears every flag, and swaps both vectors for new empty ones instead
     * of clearing them in place.
     */
    public static void resetGDNCounters() {
        sGdnTabTapCount = 0;
        sGdnIconTapCount = 0;
        sGdnFeatureTapCount = 0;
        sGdnStaticResponseCode = new Vector<>();
        sGdnDynamicResponseCode = new Vector<>();
        sGdnNoInternet = false;
        sGdnStaticShown = false;
        sGdnDynamicShown = false;
        sGdnNotShownWhenNeeded = false;
        sDynamicGDNInProgress = false;
        sStaticGDNInProgress = false;
    }

    protected String getMTSEnvironment() {
        return mMtsEnvironment;
    }

// Public Logging Methods
    public void logEvent(String eventName) {
        logCustomEvent(eventName, null);
    }

    /**
     * Public custom events go to the telemetry topic under /custom/v1/ with type "custom", which
     * is the type that the reportingPercentage rule in eventShouldBeThrottled applies to.
     */
    public void logCustomEvent(String eventName, Hashtable<String, Object> eventData) {
        String custom_endpoint = "/custom/v1/";
        logCustomEvent(eventName, eventData, custom_endpoint);
    }

    // allow bfg internal games to report off of a different topic, if needed
    public void logBfgCustomEvent(String eventName, Hashtable<String, Object> eventData) {
        // bfg internal games can report off of a different topic, if needed
        String custom_endpoint = "/bfgCustom/v1/";  // default is /custom/v1/
        // Passing true sets the type to "bfgCustom", which the reportingPercentage rule does not
        // touch; only a "bfgCustom" event named "raveAuthFlow" is sampled.
        bfgMTSWrapperParams params = buildCustomWrapperParams(eventName, eventData, true);
        String reporting_url = urlForEndpoint(BFG_MTS_TELEMETRY_TOPIC, custom_endpoint);
        sendEventImmediately(params, reporting_url, false);
    }

    private void logCustomEvent(String eventName, Hashtable<String, Object> eventData, String custom_endpoint) {
        bfgMTSWrapperParams params = buildCustomWrapperParams(eventName, eventData, false);
        String reporting_url = urlForEndpoint(BFG_MTS_TELEMETRY_TOPIC, custom_endpoint);
        sendEventImmediately(params, reporting_url, false);
    }

    // separated out so the same logic can be used to send custom events and bfg custom events
    public bfgMTSWrapperParams buildCustomWrapperParams(String eventName, Hashtable<String, Object> eventData, boolean is_bfg_internal) {

        // Default wrapper fields are filled first so that the type and payload set below override
        // them; eventData may be null, as it is when logEvent calls in.
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        if (is_bfg_internal) {
            params.eventType = "bfgCustom";
        }
        else {
            params.eventType = "custom";
        }
        bfgCustomEventParams customEventParams = new bfgCustomEventParams();
        customEventParams.eventData = eventData;
        customEventParams.eventName = eventName;
        params.data = customEventParams;
        return params;
    }

    /**
     * Returns the length in characters of the JSON that a plain custom event would serialise to,
     * without sending it; the endpoint is null because nothing is sent.
     */
    public int getCustomEventSize(String eventName, Hashtable<String, Object> eventData) {
        bfgMTSWrapperParams params = buildCustomWrapperParams(eventName, eventData, false);
        bfgReportableEvent event = new bfgReportableEvent(params, null, false);
        return event.toJsonString().length();
    }

    /**
     * Same payload shape as a custom event but typed "error" and sent to /error/v1/, so neither
     * custom-event throttling rule ever drops it.
     */
    public void logGenericError(String eventName, Hashtable<String, Object> eventData) {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = "error";
        bfgCustomEventParams customEventParams = new bfgCustomEventParams();
        customEventParams.eventData = eventData;
        customEventParams.eventName = eventName;
        params.data = customEventParams;
        String error_endpoint = "/error/v1/";
        String reporting_url = urlForEndpoint(BFG_MTS_TELEMETRY_TOPIC, error_endpoint);
        sendEventImmediately(params, reporting_url, false);
    }

    /**
     * Marketing tracking goes to the message-tracking topic rather than telemetry, and is non-KPI.
     */
    public void logTracking(bfgStandardParams eventData) {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = "mktTracking";
        params.data = eventData;

        String url = urlForEndpoint(BFG_MTS_MSGTRACKING_TOPIC, "/mkt/v1/");
        sendEventImmediately(params, url, false);
    }

    /**
     * Purchase failures use the same "error" type and endpoint as logGenericError, with a
     * purchase-specific payload built from the five arguments.
     */
    public void logPurchaseError(int library_error, int store_error, int sku_index, String item_desc, String sku) {

        bfgPurchaseErrorParams eventData = new bfgPurchaseErrorParams(library_error, store_error, sku_index, item_desc, sku);

        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = "error";
        params.data = eventData;
        String error_endpoint = "/error/v1/";
        String reporting_url = urlForEndpoint(BFG_MTS_TELEMETRY_TOPIC, error_endpoint);
        sendEventImmediately(params, reporting_url, false);
    }

    /**
     * Sent as KPI (last argument true), so it bypasses throttling.
     */
    public void logInstallEvent() {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = "install";
        params.data = new bfgInstallParams();
        String reporting_url = urlForEndpoint(BFG_MTS_REPORTING_TOPIC, "/install/v1/");
        sendEventImmediately(params, reporting_url, true);
    }

    public void sendSessionStartEvent() {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = "sessionStart";

        bfgSessionStartParams eventData = new bfgSessionStartParams();
        // Kept on the instance because sendSessionEnd measures the session length from it; the raw
        // device time is stored, and each use adjusts it through bfgTimeManager.
        mSessionStartDate = new Date();

        // The string and the timestamp are both taken from the adjusted time of the same instant;
        // timestamps are sent in whole seconds, so an adjusted value of 5,999 ms becomes 5.
        String dateString = bfgTimeManager.sharedInstance().adjustedDateTimeWithFormat(mSessionStartDate.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZ");
        Date date = bfgTimeManager.sharedInstance().adjustedDate(mSessionStartDate.getTime());
        long sessionStartTimeStamp = date.getTime();

        bfgTimeManager timeManager = bfgTimeManager.sharedInstance();
        date = timeManager.adjustedDate(mSessionStartDate.getTime());
        // retentionDay is the day count from first launch to this adjusted session start, as
        // bfgTimeManager computes it.
        int daysSinceFirstLaunch = timeManager.getDaysSinceFirstLaunch(date.getTime());
        eventData.retentionDay = daysSinceFirstLaunch;

        bfgManagerInternal manager = (bfgManagerInternal)bfgManagerInternal.sharedInstance();
        eventData.sessionStartedType = manager.sessionStartType;

        eventData.sessionStartTime = dateString;
        eventData.sessionStartTimestamp = sessionStartTimeStamp/1000;

        final String bfPush = "BFpush";

        // Only push-started sessions flagged as coming from the SDK's own push get the channel
        // fields; the flag is then cleared so that a later session is not tagged with the same
        // push id.
        if (eventData.sessionStartedType.equalsIgnoreCase(BFG_SESSION_STARTED_TYPE_PUSH)) {
            if (bfgManagerInternal.isFromBFPush()) {
                eventData.channelSource = bfPush;
                eventData.channelSourceId = manager.getPushId();
                bfgManagerInternal.setFromBFPush(false);
            }
        }

        // 0: no connection
        if(bfgReachability.reachabilityForInternetConnection() == 0) {
            // Any reachability value other than 0, wifi included, marks the session online.
            eventData.online = 0;
        } else {
            eventData.online = 1;
        }

        // 1: connected over wifi
        if (bfgReachability.reachabilityForInternetConnection() == 1) {
            // wifiConnection is 1 only when reachability returns exactly 1.
            eventData.wifiConnection = 1;
        } else {
            eventData.wifiConnection = 0;
        }

        params.data = eventData;
        String reporting_url = urlForEndpoint(BFG_MTS_REPORTING_TOPIC, "/sessionStart/v1/");
        // Session start is a KPI event and is never throttled.
        sendEventImmediately(params, reporting_url, true);
    }

    public void sendSessionEnd() {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = "sessionEnd";

        bfgSessionEndParams eventData = new bfgSessionEndParams();
        Date date = new Date();

        // Length in whole seconds: the long division truncates first, and max clamps a negative
        // difference to 0. For example, 125,400 ms elapsed gives 125. This reads
        // mSessionStartDate, so sendSessionStartEvent must have run on this instance.
        long sessionLength = Math.round(Math.max(0.0, (date.getTime()-mSessionStartDate.getTime())/1000));
        bfgLog.d(TAG, String.format("BFG SDK - Session ended with length of %d seconds", sessionLength));
        // Total playtime persists in settings across sessions; the default is an Integer, so the
        // value is read as a Number before widening. For example, a stored 300 plus a 125 s
        // session saves 425.
        long playtime = ((Number)bfgSettings.get("game_playtime", (Integer) 0)).longValue();
        playtime += sessionLength;
        bfgSettings.set("game_playtime", playtime);

        // Start and end are both reported in adjusted time, in the same format as the session
        // start event.
        String sessionEndDateString = bfgTimeManager.sharedInstance().adjustedDateTimeWithFormat(date.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZ");
        String sessionStartDateString = bfgTimeManager.sharedInstance().adjustedDateTimeWithFormat(mSessionStartDate.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZ");
        long sessionEndTimeStamp = bfgTimeManager.sharedInstance().adjustedDate(date.getTime()).getTime();
        long sessionStartTimeStamp = bfgTimeManager.sharedInstance().adjustedDate(mSessionStartDate.getTime()).getTime();

        eventData.playTime = playtime;
        eventData.sessionEndedType = ((bfgManagerInternal)bfgManagerInternal.sharedInstance()).sessionEndEvent;
        eventData.sessionEndTime = sessionEndDateString;
        eventData.sessionEndTimestamp = sessionEndTimeStamp/1000;
        eventData.sessionStartTime = sessionStartDateString;
        eventData.sessionStartTimestamp = sessionStartTimeStamp/1000;
        eventData.sessionDuration = sessionLength;

        params.data = eventData;

        // Attaches the cached volatile id only when it is non-null and differs, ignoring case,
        // from the current id, then clears it so that it is reported once.
        if (bfgRaveInternal.sharedInstance().isRaveInitialized()) {
            String cached_rave_id = bfgRaveInternal.sharedInstance().getVolatileRaveId();

            // If the id that was passed in before isn't the same as the current, add it to device info
            if ((cached_rave_id != null) && (!cached_rave_id.equalsIgnoreCase(bfgRaveInternal.sharedInstance().currentRaveId()))) {
                params.data.deviceInfo.volatileRaveId = cached_rave_id;
                bfgRaveInternal.sharedInstance().clearVolatileId();
            }
        }

        String reporting_url = urlForEndpoint(BFG_MTS_REPORTING_TOPIC, "/sessionEnd/v1/");
        sendEventImmediately(params, reporting_url, true);
    }

    /**
     * Non-KPI events are checked by eventShouldBeThrottled and dropped with an error log when it
     * returns true; the rest are wrapped with their URL and passed to the shared bfgEventReporter.
     */
    public void sendEventImmediately(bfgMTSWrapperParams params, String endpoint, boolean is_kpi) {
        if (eventShouldBeThrottled(is_kpi, params)) {
            bfgLog.e(TAG, String.format("Non-KPI %s will not be sent due to throttling.", params.eventType));
            return;
        }

        bfgReportableEvent event = new bfgReportableEvent(params, endpoint, is_kpi);
        bfgEventReporter.sharedInstance().reportEvent(event);
    }

    // NOTE: should only be called in sendEventImmediately.
    protected boolean eventShouldBeThrottled(boolean is_kpi, bfgMTSWrapperParams params) {
        // KPI events are never sampled.
        if (is_kpi) {
            return false;
        }

        String eventType = params.eventType;
        // Matches only "bfgCustom" events whose payload is a custom event named exactly
        // "raveAuthFlow"; the type test ignores case, but the name test does not.
        boolean is_raveAuthFlow = (eventType != null)
                && (eventType.equalsIgnoreCase("bfgCustom")
                && (params.data instanceof bfgCustomEventParams)
                && ((bfgCustomEventParams)params.data).eventName.equals("raveAuthFlow"));

        if (is_raveAuthFlow) {
            // If the setting is missing, throttle the events by 90%.
            double percentage = bfgSettings.getDouble("authFlowReportingSamplePercentage", 10.0);

            // Clamps to 0..100 so that out-of-range settings behave as "drop all" or "send all".
            if (percentage < 0.0) {
                percentage = 0.0;
            }
            else if (percentage > 100.0) {
                percentage = 100.0;
            }

            double rndNumber = (new Random()).nextDouble() * 100.0; // Random value between [0, 100).

            // True means drop. 0 drops every event and 100 keeps every one; otherwise a draw above
            // the percentage drops it. With the default 10, a draw of 37.2 drops the event and 4.5
            // keeps it, so about one in ten is sent.
            return ((percentage == 0.0) || ((percentage != 100.0) && (rndNumber > percentage)));
        }

        if ((eventType != null) && eventType.equalsIgnoreCase("custom")) {
            // All or nothing: 100 sends every "custom" event, and any other value, such as 50,
            // drops every one.
            int percentage = bfgSettings.getInteger("reportingPercentage", 100);

            return percentage != 100;
        }

        return false;
    }

    /**
     * Called only from sharedInstance, where it gives the GDN state its starting values.
     */
    private void initLogSession() {
        resetGDNCounters();
    }

    /**
     * Converts the booleans to 1/0 flags and stores them in the session stats without sending
     * anything; bfgReportingInternal.beginLogSession must have run first, since the stats object
     * is created there.
     */
    public void sendSurveyData(boolean hadProblem, boolean askAgain, boolean appropriate, String response) {
        int problem = hadProblem ? 1 : 0;
        int again = askAgain ? 1 : 0;
        int right = appropriate ? 1 : 0;
        bfgReportingInternal.updateRatingData(problem, again, right, response);
    }

    // GDN Counts section
    public void incrementGDNTabTapCount() {
        // Counts taps since the last reset done by bfgReportingInternal.updateGDNStats.
        bfgReporting.sGdnTabTapCount++;
    }

    public void incrementGDNIconTapCount() {
        bfgReporting.sGdnIconTapCount++;
    }

    public void incrementGDNFeatureTapCount() {
        bfgReporting.sGdnFeatureTapCount++;
    }

    /**
     * A response ends the pending state, so updateGDNStats adds no "0" for this request; each
     * response adds one entry, so repeated requests build a list.
     */
    public void setGDNStaticResponseCode(int code) {
        bfgReporting.sStaticGDNInProgress = false;
        bfgReporting.sGdnStaticResponseCode.add(Integer.toString(code));
    }

    public void setGDNDynamicResponseCode(int code) {
        bfgReporting.sDynamicGDNInProgress = false;
        bfgReporting.sGdnDynamicResponseCode.add(Integer.toString(code));
    }

    /**
     * Marks a request as pending; if no response code arrives before updateGDNStats runs, a "0" is
     * recorded for it.
     */
    public void setDynamicInProgress() {
        bfgReporting.sDynamicGDNInProgress = true;
    }

    public void setStaticInProgress() {
        bfgReporting.sStaticGDNInProgress = true;
    }

    /**
     * These flags only go from false to true and stay set until the next resetGDNCounters.
     */
    public void recordGDNNoInternet() {
        bfgReporting.sGdnNoInternet = true;
    }

    public void recordGDNStaticShown() {
        bfgReporting.sGdnStaticShown = true;
    }

    public void recordGDNDynamicShown() {
        bfgReporting.sGdnDynamicShown = true;
    }

    public void recordGDNNotShown() {
        bfgReporting.sGdnNotShownWhenNeeded = true;
    }
}
