/*
 * Builds custom-event URLs from a template and queues them for sending, and sets user attributes
 * on Upsight sessions. A lazily created singleton registers for three notifications. Settings and
 * bfgUDID updates run setup, which caches the bfgUDID and advertising id and, once a usable
 * bfgUDID is cached, marks the instance ready and may post READY_FOR_UPSIGHT_NOTIFICATION.
 * logCustomEvent does nothing until sharedInstance has run. After that it checks the date window
 * and API keys, validates the strings, fills the template with server, time, value, level, text
 * fields and a Base64 JSON of the standard params, and hands one URL per non-empty key to
 * bfgKTCustomEventManager by writing it to the database and then starting that service.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPHPlacement;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.Base64;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.upsight.android.UpsightContext;
import com.upsight.android.analytics.provider.UpsightSessionContext;
import com.upsight.android.analytics.provider.UpsightUserAttributes;
import com.upsight.android.analytics.session.UpsightSessionCallbacks;
import com.upsight.android.analytics.session.UpsightSessionInfo;

import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton that also serves as the Upsight session callback, so each session start receives the
 * cached bfgUDID and the Rave id as user attributes.
 */
public class bfgKontagent implements UpsightSessionCallbacks {
    private static final String TAG = "bfgKontagent";

    /**
     * Posted by setup only when a usable bfgUDID is cached and bfgUtils.checkPlayServices passes
     * for the parent view controller.
     */
    public static final String READY_FOR_UPSIGHT_NOTIFICATION = "KT_READY_FOR_UPSIGHT_NOTIFICATION";

    // Kontagent header key constants
    public static final String KT_SETTING_APP_VERSION     = "appVersion";
    /**
     * These keys name entries in the standard params table and are also looked up in the
     * "kontagent" settings, where a present entry replaces the app's own version code or version
     * name.
     */
    public static final String KT_SETTING_APP_BUILD_VERSION   = "build";

    /**
     * Both keys are read from the "kontagent" settings table, and every event is sent once for
     * each key that is non-empty.
     */
    public static final String KT_SETTING_API_KEY1 = "api_key1";
    public static final String KT_SETTING_API_KEY2 = "api_key2";

    // Kontagent URL constants
    private static final String DEBUG_KT_SERVER                   = "http://test-server.kontagent.com";
    /**
     * Used only when the "kontagent" settings carry no "server" entry.
     */
    private static final String KT_SERVER                         = "https://api.geo.kontagent.net";
    /**
     * replaceKTKeywords fills every VAR_ token here except VAR_KT_API_KEY, which _logDetailedEvent
     * fills once per key, so one template yields one URL per key.
     */
    private static final String KT_CUSTOM                         = "VAR_KT_SERVER/api/v1/VAR_KT_API_KEY/evt/?s=VAR_USERID&ts=VAR_KT_TIME_EPOCH&n=VAR_KT_NAME&v=VAR_KT_VALUE&l=VAR_KT_LEVEL&st1=VAR_KT_ST1&st2=VAR_KT_ST2&st3=VAR_KT_ST3&data=VAR_KT_DATA";

    /**
     * String.replace swaps every occurrence, so each token must match its text in KT_CUSTOM
     * exactly or that part of the URL stays unreplaced.
     */
    private static final String VAR_KT_SERVER                     = "VAR_KT_SERVER";
    private static final String VAR_KT_API_KEY                    = "VAR_KT_API_KEY";
    private static final String VAR_KT_TIME_EPOCH                 = "VAR_KT_TIME_EPOCH";
    private static final String VAR_KT_START_TIME_EPOCH           = "VAR_KT_START_TIME_EPOCH";
    private static final String VAR_KT_NAME                       = "VAR_KT_NAME";
    private static final String VAR_KT_VALUE                      = "VAR_KT_VALUE";
    private static final String VAR_KT_LEVEL                      = "VAR_KT_LEVEL";
    private static final String VAR_KT_ST1                        = "VAR_KT_ST1";
    private static final String VAR_KT_ST2                        = "VAR_KT_ST2";
    private static final String VAR_KT_ST3                        = "VAR_KT_ST3";
    private static final String VAR_KT_DATA                       = "VAR_KT_DATA";
    // The max length of the URL
    private static final int KT_MAX_URL = 2000;

    // The min level value allowed for a KT level event
    private static final int KT_MIN_LEVEL_VALUE = 0;

    // The max level value allowed for a KT level event
    private static final int KT_MAX_LEVEL_VALUE = 255;

    // The max length of the strings
    private static final int KT_MAX_STRING = 32;

    // Upsight annotation constants
    private static final String UPSIGHT_RAVE                      = "RaveID";

    // bfgUDID
    private static final String UPSIGHT_BFGUDID                   = "bfgUDID";

    // Static Instance Vars
    private static bfgKontagent     sInstance;
    /**
     * Static, so the cached bfgUDID and advertising id outlive destroy() and carry over to a new
     * instance. setup sets them, and addStandardParamsToTable also fills the bfgUDID lazily.
     */
    private static String           mCurrBFGUDID;
    private static String           mAdvertisingId;

    /**
     * Only setup sets this, and nothing sets it back to false.
     */
    private boolean                 mReadyForUpsight = false;
    /**
     * Chooses whether addStandardParamsToTable writes the advertising id under "GAID" or "AAID".
     */
    private boolean                 mIsGoogle = false;

    /**
     * Private contructor. Insures that only once instance exists for this object
     */
    private bfgKontagent() {

    }

    // ==============================================
    // INITIALIZATION
    // ==============================================

    /**
     * Creates and initialized the singleton Instance of this class
     * @return The Instance of the bfgKontagent object
     */
    public static synchronized bfgKontagent sharedInstance() {
        // Creation and observer registration both happen under the class lock, so each instance
        // registers its three observers exactly once. destroy removes them again.
        if(sInstance == null) {
            sInstance = new bfgKontagent();

            // Each second argument matches the name of a receiver method further down, so renaming
            // one of those methods needs the same change here.
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_reachability_changed", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
        }
        return sInstance;
    }

    /**
     * Only forces creation of the singleton and its observer registration.
     */
    public static void initialize() {
        bfgKontagent.sharedInstance();
    }

    /**
     * Removing the observer before dropping the reference stops notifications reaching a discarded
     * instance. The static cached ids are left as they are.
     */
    public static synchronized void destroy() {
        if(sInstance != null) {
            NSNotificationCenter.defaultCenter().removeObserver(sInstance);
            sInstance = null;
        }
    }

    /**
     * Returns false without creating an instance, so events logged before initialize are dropped.
     * trackingID fills the st1 slot, so it follows the same character, ordering and 32-character
     * rules as details1.
     */
    public static boolean logCustomEvent(String name, Integer value, Integer level, String trackingID, String details2, String details3, Hashtable<String, Object> extraParams) {
        if ( sInstance != null ) {
            return sInstance._logCustomEvent(name, value, level, trackingID, details2, details3, extraParams);
        }
        return false;
    }

    /**
     * Gets a Kontagent specific settings value from the bfgSettings object. Returns
     * the default value if it's not specified.
     * @param key The desired Kontagent setting
     * @param defaultValue The default value when the specified setting isn't present
     * @return A Kontagent specific settings value
     */
    public static Object getKTSetting(String key, Object defaultValue) {
        // A missing "kontagent" table and a missing or null entry both give defaultValue. For
        // example, getKTSetting("server", KT_SERVER) returns KT_SERVER unless the table has a
        // "server" entry.
        Hashtable ktSettings = (Hashtable) bfgSettings.get("kontagent");
        if (ktSettings != null && ktSettings.get(key) != null) {
            return ktSettings.get(key);
        }

        return defaultValue;
    }

    // ==============================================
    // INTERNAL
    // ==============================================
    private void setup() {
        // When the placement is not enabled, nothing is cached and the ready flag keeps its
        // earlier value.
        bfgPHPlacement mAdPlacementMatrix = bfgPHPlacement.initialize();

        boolean readyForData = false;
        if ( mAdPlacementMatrix.isEnabled() ) {

            // If setup is run again, and the bfgUDID has changed, then...
            if (bfgUtils.bfgUDID() != null) {
                // The cache is only overwritten with a non-null lookup, so a previously cached id
                // survives a lookup that returns null.
                mCurrBFGUDID = bfgUtils.bfgUDID();
            }

            //Save the Google Advertising Id from bfgUtils
            if ( bfgSettings.getString("GoogleAdvertisingID",null) != null  ) {
                // The Google id takes priority, and the Amazon id is only read when no Google id
                // is stored.
                mAdvertisingId = bfgSettings.getString("GoogleAdvertisingID",null);
                mIsGoogle      = true;
            }
            //Save the Amazon Advertising Id from bfgUtils
            else if ( bfgSettings.getString("AmazonAdvertisingID",null) != null  ) {
                mAdvertisingId = bfgSettings.getString("AmazonAdvertisingID",null);
            }

            // Readiness needs a non-empty cached bfgUDID that also differs from the all-zero
            // constant.
            if (!TextUtils.isEmpty(mCurrBFGUDID) && !mCurrBFGUDID.equals("0000000000000000000000000000000000000000")) {
                readyForData = true;
            }
        }

        if ( readyForData ) {
            // The flag is set before the Play Services check, so isReadyForUpsight can return true
            // even though no notification was posted.
            mReadyForUpsight = true;
            if ( bfgUtils.checkPlayServices(bfgManager.getParentViewController()) ) {
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(READY_FOR_UPSIGHT_NOTIFICATION, null), 0L);
            }
        }
    }

    /**
     * Both conditions must hold: the date window passes bfgUtils.isDateEnabled, and at least one
     * key is non-null. For example, api_key1 "abc", no api_key2 and a current window give true. An
     * empty-string key passes here but is skipped when sending.
     */
    public boolean isEnabled() {
        String startDateTime = (String)getKTSetting("start_datetime", null);
        String endDateTime = (String)getKTSetting("end_datetime", null);
        String apiKey1 = (String)getKTSetting("api_key1", null);
        String apiKey2 = (String)getKTSetting("api_key2", null);
        bfgLog.debug(TAG, "KT is enabled/disabled = " + bfgUtils.isDateEnabled(startDateTime, endDateTime) + "KT apiKey1 = " + apiKey1 + "KT apiKey2 = " + apiKey2);
        return bfgUtils.isDateEnabled(startDateTime, endDateTime) && (apiKey1 != null || apiKey2 != null);
    }

    public boolean isReadyForUpsight() {
        return mReadyForUpsight;
    }

    /**
     * Fills the table in place and overwrites any caller entries that use the same keys. A null
     * table is ignored.
     */
    protected void addStandardParamsToTable(Hashtable<String, Object> params) {
        if ( params == null ) return;

        // A missing session id is sent as an empty string.
        String sID = (String)bfgSettings.get("session_id", "");
        params.put("sessionId", sID);
        params.put("platform", "android");

        // To avoid potential NPEs caused when KT is turned off, and bfgUDID doesn't exist
        if ( mCurrBFGUDID == null ) {
            // Fills the static cache on first use, so verifyEventParams, which runs after this,
            // sees an id found here.
            mCurrBFGUDID = bfgUtils.bfgUDID();
        }

        params.put("bfgudid", mCurrBFGUDID);
        if ( bfgUtils.getAppVersionCode() != null ) {
            // A "kontagent" appVersion setting replaces the version code, and an empty string is
            // written when no version code exists.
            params.put(KT_SETTING_APP_VERSION, (String)getKTSetting(KT_SETTING_APP_VERSION, bfgUtils.getAppVersionCode()));
        } else {
            bfgLog.e(TAG, "App Version is returning null, is the versionCode set properly in the AndroidManifest.xml?");
            params.put(KT_SETTING_APP_VERSION, "");
        }
        if ( bfgUtils.getAppVersionName() != null ) {
            // The same override rule, using the version name for the build key.
            params.put(KT_SETTING_APP_BUILD_VERSION, (String)getKTSetting(KT_SETTING_APP_BUILD_VERSION, bfgUtils.getAppVersionName()));
        } else {
            bfgLog.e(TAG, "App Build Version is returning null, is the versionName set properly in the AndroidManifest.xml?");
            params.put(KT_SETTING_APP_BUILD_VERSION, "");
        }

        // At most one advertising id key is written, and mIsGoogle decides its name.
        if ( !TextUtils.isEmpty(mAdvertisingId) ) {
            if ( mIsGoogle ) {
                params.put("GAID", mAdvertisingId);
            } else {
                params.put("AAID", mAdvertisingId);
            }
        }

        String raveId = bfgRaveInternal.sharedInstance().raveId();
        // To avoid a NPE when a Rave ID is not present
        if ( TextUtils.isEmpty(raveId) ) {
            // An empty Rave id is replaced with a fixed all-zero string, so the raveID key is
            // always present.
            raveId = "00000000000000000000000000000000";
        }
        params.put("raveID", raveId);
    }

    /**
     * Standard params are added to a shallow clone, so the caller's table is never changed. For
     * example, extraParams {"score":5} yields JSON holding score plus sessionId, platform,
     * bfgudid, the version keys and raveID.
     */
    protected String generateStandardParamsJSON(Hashtable<String, Object> extraParams) {
        Hashtable<String, Object> allParams;

        // this handles situations where extra params is null; make sure the standard params get added.
        if ( extraParams == null ) {
            allParams = new Hashtable<String, Object>();
        } else {
            allParams = (Hashtable<String, Object>)extraParams.clone();
        }

        addStandardParamsToTable( allParams );

        return bfgSettings.writeToJSON(allParams);
    }

    private boolean _logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> extraParams) {
        // trackingID is passed in the details1 position.
        return _logDetailedEvent(KT_CUSTOM, name, value, level, details1, details2, details3, extraParams);
    }

    /**
     * Returns true only when at least one URL was queued. Disabled state, invalid strings or
     * over-long URLs all give false.
     */
    private boolean _logDetailedEvent(String urlContext, String name, Object value, Object level, String details1, String details2, String details3, Hashtable<String, Object> extraParams) {
        boolean sentEvent = false;

        if ( isEnabled() ) {
            // The params JSON is built before validation because that step may fill mCurrBFGUDID,
            // which verifyEventParams then checks. Web-safe Base64 lets the payload go into the
            // data= query value.
            String encodedParams = Base64.encodeWebSafe(generateStandardParamsJSON(extraParams).getBytes(), true);

            if ( verifyEventParams(name, value, level, details1, details2, details3, encodedParams) ) {
                String baseURL = replaceKTKeywords(urlContext, name, value, level, details1, details2, details3, encodedParams);
                // Reads the same "kontagent" table that getKTSetting uses, so isEnabled and this
                // loop see the same keys.
                Hashtable<String, Object> params = (Hashtable<String, Object>)bfgSettings.get("kontagent", new Hashtable<String, Object>());
                String[] apiKeys = {(String)params.get(KT_SETTING_API_KEY1), (String)params.get(KT_SETTING_API_KEY2)};
                boolean eventSent = false;
                int nilKeyCount = 0;
                // Send events to both apiKey1 and apiKey2
                for ( String currentKey : apiKeys ) {
                    if ( !TextUtils.isEmpty(currentKey) ) {
                        String finalURL = baseURL.replace(VAR_KT_API_KEY, currentKey);
                        // A URL over KT_MAX_URL (2000) characters is logged and not queued.
                        if ( baseURL.length() > KT_MAX_URL ) {
                            bfgLog.e(TAG, String.format(Locale.US, "Event URL is too long. %s URL length = %d KT_MAX_URL = %d", baseURL, baseURL.length(), KT_MAX_URL));
                            eventSent = false;
                        } else {
                            bfgLog.debug(TAG, "Adding event " + baseURL + " to queue for api key " + currentKey);
                            eventSent = true;
                            sendEvent(finalURL);
                        }
                    } else {
                        nilKeyCount += 1;
                        bfgLog.debug(TAG, "No value for KT key: " + currentKey);
                    }
                }

                // With both keys empty, nilKeyCount reaches 2, which equals apiKeys.length, so the
                // result stays false.
                if ( eventSent && nilKeyCount < apiKeys.length ) {
                    sentEvent = true;
                }
            }
        }
        return sentEvent;
    }

    private boolean verifyEventParams(String name, Object value, Object level, String details1, String details2, String details3, String encodedParams) {
        // Reads the static cache. Null means neither setup nor addStandardParamsToTable found a
        // bfgUDID.
        if ( this.mCurrBFGUDID == null ) {
            bfgLog.e(TAG, "Kontagent custom event: Not sent -  BFGUDID not set.");
            return false;
        }

        if ( !verifyStrings(name, details1, details2, details3) ) {
            return false;
        }
        return true;

    }
    /**
     * The character check applies to all four strings. The details fields must then be filled in
     * order: details2 needs details1 and details3 needs details2. For example, details1 null with
     * details2 "x" fails.
     */
    private boolean verifyStrings(String name, String details1, String details2, String details3) {
        //Verify name, details1 values
        if ( !containsOnlyValidCharacters(name) || !containsOnlyValidCharacters(details1) || !containsOnlyValidCharacters(details2) || !containsOnlyValidCharacters(details3) ) {
            return false;
        } else if ( details3 != null && details2 == null ) {
            bfgLog.e(TAG, "details 3 requires use of details 2.");
            return false;
        } else if ( details2 != null && details1 == null ) {
            bfgLog.e(TAG, "details 2 requires use of details 1.");
            return false;
        }
        return true;
    }

    /**
     * Null counts as valid. Otherwise the whole string must be ASCII letters, digits, underscore
     * or hyphen, and because of the * an empty string also passes. For example, "lvl_2-a" passes
     * and "lvl 2" fails on the space.
     */
    private boolean containsOnlyValidCharacters( String orig_str ) {
        if (orig_str == null) {
            return true;
        }
        // Pattern.compile runs on every call, four times per event.
        Pattern p = Pattern.compile("([a-z\\d_\\-A-Z]*)");
        Matcher m = p.matcher(orig_str);
        if (m.matches() == false) {
            bfgLog.e(TAG, String.format("String contains invalid characters: %s", orig_str));
            return false;
        }

        return m.matches();
    }

    /**
     * bfgUtils.replaceURLKeywords runs first on the template. Then this method fills the server,
     * times, value, level, text fields, data payload and user id.
     */
    private String replaceKTKeywords(String urlContext, String name, Object value, Object level, String details1, String details2, String details3, String encodedParams) {
        // Replace the standard keywords
        String modURLString = bfgUtils.replaceURLKeywords(null, null, urlContext, null);

        String prodKTServer = (String)getKTSetting("server", KT_SERVER);

        modURLString = modURLString.replace(VAR_KT_SERVER, prodKTServer);

        Date startTime = new Date();
        // When no session start time is stored, the current time is used.
        startTime.setTime(bfgSettings.getLong("session_starttime", startTime.getTime()));
        modURLString =( modURLString.replace(VAR_KT_START_TIME_EPOCH, Long.toString(startTime.getTime()/1000)));
        // Integer division turns milliseconds into whole seconds, for example 12345678 ms becomes
        // "12345".
        modURLString = modURLString.replace(VAR_KT_TIME_EPOCH, Long.toString(new Date().getTime()/1000)); // convert to seconds

        // Only Integer and Double values replace the token. A null value or any other type leaves
        // the token text in the URL.
        if (value instanceof Integer) {
            modURLString = modURLString.replace(VAR_KT_VALUE, Integer.toString((Integer)value));
        } else if (value instanceof Double) {
            modURLString = modURLString.replace(VAR_KT_VALUE, Double.toString((Double)value));
        }

        // Verify the level value is not less than 0 and not greater than 255
        if (level != null) {
            if (level instanceof Integer && ((Integer)level < KT_MIN_LEVEL_VALUE || (Integer)level > KT_MAX_LEVEL_VALUE)) {
                bfgLog.e(TAG, "Kontagent custom event: The specified level isn't between 0 and 255. Defaulting level to 0.");
                level = 0;
            }
            if (level instanceof Double && ((Double)level < KT_MIN_LEVEL_VALUE || (Double)level > KT_MAX_LEVEL_VALUE)) {
                bfgLog.e(TAG, "Kontagent custom event: The specified level isn't between 0 and 255. Defaulting level to 0.");
                level = 0;
            }
        }
        if (level instanceof Integer) {
            modURLString = modURLString.replace(VAR_KT_LEVEL, Integer.toString((Integer)level));
        } else if (level instanceof Double) {
            modURLString = modURLString.replace(VAR_KT_LEVEL, Double.toString((Double)level));
        }

        // KT can only handle strings that are 32 characters or less in length
        if (details1 != null && details1.length() > KT_MAX_STRING) {
            bfgLog.e(TAG, "details1 length > KT_MAX_STRING. Details string will be truncated.");
            details1 = details1.substring(0, KT_MAX_STRING);
        }

        if (details2 != null && details2.length() > KT_MAX_STRING) {
            bfgLog.e(TAG, "details2 length > KT_MAX_STRING. Details string will be truncated.");
            details2 = details2.substring(0, KT_MAX_STRING);
        }

        if (details3 != null && details3.length() > KT_MAX_STRING) {
            bfgLog.e(TAG, "details3 length > KT_MAX_STRING. Details string will be truncated.");
            details3 = details3.substring(0, KT_MAX_STRING);
        }

        // KT can only handle strings that are 32 characters or less in length
        if (name != null && name.length() > KT_MAX_STRING) {
            name = name.substring(0, KT_MAX_STRING);
            bfgLog.e(TAG, "Kontagent custom event: name is longer than 31 characters, truncating name value to: "+name);
        }

        // A null name is written as empty, and empty or null text fields and payload become empty
        // strings.
        modURLString = modURLString.replace(VAR_KT_NAME, (name == null) ? "" : name);
        modURLString = modURLString.replace(VAR_KT_ST1, TextUtils.isEmpty(details1) ? "" : details1);
        modURLString = modURLString.replace(VAR_KT_ST2, TextUtils.isEmpty(details2) ? "" : details2);
        modURLString = modURLString.replace(VAR_KT_ST3, TextUtils.isEmpty(details3) ? "" : details3);
        modURLString = modURLString.replace(VAR_KT_DATA, TextUtils.isEmpty(encodedParams) ? "" : encodedParams);
        // The user id goes into the s= parameter as the String.valueOf form of bfgManager's
        // userID().
        modURLString = modURLString.replace("VAR_USERID", String.valueOf(bfgManager.sharedInstance().userID()));

        bfgLog.debug(TAG, "Final URL : " + modURLString);

        return modURLString;
    }

    /**
     * The row is written on a background thread. AsyncTask calls onPostExecute on the main thread
     * only after doInBackground returns, so the service is started after the URL is already in the
     * database.
     */
    protected void sendEvent(final String eventString) {

        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                bfgKTCustomEventManager.writeKontagentEventToDatabase(eventString);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Intent eventManagerIntent = new Intent(bfgManager.getBaseContext(), bfgKTCustomEventManager.class);
                bfgManager.getBaseContext().startService(eventManagerIntent);
            }
        }.execute();
    }

    // Receivers of NSNotifications

    public void notification_startup_settings_updated(NSNotification notification) {
        // Startup-settings updates are ignored while the current bfgUDID equals the all-zero
        // constant. The bfgUDID notification below runs setup with no such check.
        if (!bfgUtils.bfgUDID().equalsIgnoreCase("0000000000000000000000000000000000000000")) {
            setup();
        }
    }

    public void notification_bfgudid_updated(NSNotification notification) {
        setup();
    }

    public void notification_reachability_changed(NSNotification notification) {
        // Starts the same service that sendEvent starts, without writing a new row.
        Intent eventManagerIntent = new Intent(bfgManager.getBaseContext(), bfgKTCustomEventManager.class);
        bfgManager.getBaseContext().startService(eventManagerIntent);
    }


    // Upsight UpsightSessionCallbacks implementations
    @Override
    public void onStart(UpsightSessionContext ctx, UpsightSessionInfo sessionInfo) {

        // Runs at every session start. The bfgUDID attribute is only set when the cached id is
        // non-empty and not the all-zero constant.
        if (!TextUtils.isEmpty(mCurrBFGUDID) && !mCurrBFGUDID.equals("0000000000000000000000000000000000000000")) {
            UpsightUserAttributes.put(ctx, UPSIGHT_BFGUDID, mCurrBFGUDID);
        }

        String raveId = bfgRaveInternal.sharedInstance().raveId();
        // To avoid a NPE when a Rave ID is not present
        if ( TextUtils.isEmpty(raveId) ) {
            raveId = "00000000000000000000000000000000";
        }
        // The Rave attribute is always set, using the same all-zero fallback as the standard
        // params.
        UpsightUserAttributes.put(ctx, UPSIGHT_RAVE, raveId);
    }
    /**
     * The other three session callbacks do nothing.
     */
    @Override
    public void onStarted(UpsightContext ctx) {}
    @Override
    public void onResume(UpsightSessionContext ctx, UpsightSessionInfo sessionInfo) {}
    @Override
    public void onResumed(UpsightContext ctx) {}
}
