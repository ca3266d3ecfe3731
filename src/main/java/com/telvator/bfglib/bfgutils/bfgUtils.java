package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared helpers of bfgLib: resources looked up by name, settings files and pasteboards, device
 * and app information, and the identifiers kept in bfgSettings. Context-free helpers work on
 * bfgManager's base context.
 */
public class bfgUtils {
    private static final String TAG = "bfgUtils";

    private static final String ZERO_BFGUDID = "0000000000000000000000000000000000000000";
    /** Pasteboards live on shared storage so that they outlive a reinstall of the app. */
    private static final String PASTEBOARD_DIRECTORY = ".bfgpasteboards";

    /**
     * Placeholder in URL templates, replaced by replaceURLKeywords. String.replace swaps every
     * occurrence and matches literally, not as a regex.
     */
    private static final String VAR_SERVER = "VAR_SERVER";
    private static final String VAR_BUNDLE_ID = "VAR_BUNDLE_ID";

    private static bfgUtils sSharedInstance;

    private int mScreenResolutionType;

    private bfgUtils() {
    }

    /**
     * synchronized so that two threads making the first call get the same instance and the screen
     * is read only once.
     */
    public static synchronized bfgUtils sharedInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new bfgUtils();
            // The screen type is fixed here and changes only when initialize() reads it again.
            sSharedInstance.mScreenResolutionType = readScreenResolutionType();
        }
        return sSharedInstance;
    }

    /** Reads the screen again, e.g. after a configuration change. */
    public static void initialize() {
        // Goes through sharedInstance(), so a first call here creates the instance too.
        sharedInstance().mScreenResolutionType = readScreenResolutionType();
    }

    /**
     * 0 phone, 1 high-density phone, 2 tablet, 3 high-density tablet (xhdpi and up counts as
     * high density).
     */
    public int getScreenResolutionType() {
        return mScreenResolutionType;
    }

    /** The settings' date format (RFC 3339) in the device's time zone. */
    public DateFormat getDateFormatterCurrentZone() {
        // Each call gets a new formatter because SimpleDateFormat is not thread-safe and one
        // instance could not be shared. Locale.US keeps digits and month names independent of the
        // device language.
        SimpleDateFormat formatter = new SimpleDateFormat(bfgTimeManager.BFGDateTimeFormatStringRFC3339, Locale.US);
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter;
    }

    private static int readScreenResolutionType() {
        // A tablet gives 2 and a phone 0, and high density adds 1. So a tablet at xhdpi gives 2 +
        // 1 = 3, and a phone at hdpi stays 0.
        int type = isTablet() ? 2 : 0;
        // System resources need no context, so the type can be read before any context is set.
        if (Resources.getSystem().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            type++;
        }
        return type;
    }

    // ----------------------------------------
    // Resources
    // ----------------------------------------

    /** Returns 0 when the app has no resource of that type and name. */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** Returns null when the app has no string of that name. */
    public static String getStringFromRes(String name) {
        Context context = bfgManager.getBaseContext();
        int id = getResourceId(context, "string", name);
        // getIdentifier returns 0 when nothing matches, and no real resource has id 0.
        if (id == 0) {
            bfgLog.e(TAG, "String resource not found: " + name);
            return null;
        }
        return context.getString(id);
    }

    /** Returns 0 (transparent) when the app has no colour of that name. */
    public static int getColorFromRes(String name) {
        Context context = bfgManager.getBaseContext();
        int id = getResourceId(context, "color", name);
        if (id == 0) {
            bfgLog.e(TAG, "Color resource not found: " + name);
            return 0;
        }
        return context.getResources().getColor(id);
    }

    /** Parses res/raw/NAME as a JSON object; null when the resource is missing or not JSON. */
    public static Hashtable<String, Object> getJSONObjectFromRes(String name) {
        Context context = bfgManager.getBaseContext();
        int id = getResourceId(context, "raw", name);
        if (id == 0) {
            bfgLog.debug(TAG, "Raw resource not found: " + name);
            return null;
        }
        try {
            String contents = bfgFileUtils.readStreamToString(context.getResources().openRawResource(id));
            return bfgSettings.readFromJSON(contents, null);
        } catch (IOException e) {
            bfgLog.e(TAG, "Could not read raw resource " + name, e);
            return null;
        }
    }

    // ----------------------------------------
    // Files and pasteboards
    // ----------------------------------------

    /**
     * Reads the app-private JSON file NAME into the given table. The table is returned unchanged
     * when the file does not exist yet.
     */
    public static Hashtable<String, Object> readFromDisk(Context context, String name, Hashtable<String, Object> dictionary) {
        File file = new File(context.getFilesDir(), name);
        // A missing file is the normal state before the first write, so it is not logged.
        if (!file.exists()) {
            return dictionary;
        }
        try {
            return bfgSettings.readFromJSON(bfgFileUtils.readStreamToString(new FileInputStream(file)), dictionary);
        } catch (IOException e) {
            // On a read error the caller's table is returned.
            bfgLog.e(TAG, "Could not read " + name, e);
            return dictionary;
        }
    }

    /** Writes the table as JSON to the app-private file NAME. */
    public static void writeToFile(Context context, String name, Hashtable<String, Object> dictionary) {
        writeJSON(new File(context.getFilesDir(), name), dictionary);
    }

    /** Returns the pasteboard NAME, or an empty table when it was never written. */
    public static Hashtable<String, Object> getPasteboardItem(String name) {
        // Uses the same directory as setPasteboardItem. Reading never creates it.
        File file = new File(new File(Environment.getExternalStorageDirectory(), PASTEBOARD_DIRECTORY), name);
        Hashtable<String, Object> item = new Hashtable<String, Object>();
        if (file.exists()) {
            try {
                item = bfgSettings.readFromJSON(bfgFileUtils.readStreamToString(new FileInputStream(file)), item);
            } catch (IOException e) {
                // The empty table is kept, so a failed read looks like a pasteboard that was never
                // written.
                bfgLog.e(TAG, "Could not read pasteboard " + name, e);
            }
        }
        return item;
    }

    public static void setPasteboardItem(String name, Hashtable<String, Object> item) {
        File directory = new File(Environment.getExternalStorageDirectory(), PASTEBOARD_DIRECTORY);
        // The result of mkdirs is not checked. If the directory is missing, opening the file fails
        // and writeJSON only logs it.
        directory.mkdirs();
        writeJSON(new File(directory, name), item);
    }

    private static void writeJSON(File file, Hashtable<String, Object> dictionary) {
        try {
            // FileOutputStream replaces an existing file's contents. Errors are logged and never
            // passed to the caller.
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(bfgSettings.writeToJSON(dictionary).getBytes("UTF-8"));
            } finally {
                // Closed in finally so the file is released even when the write throws.
                out.close();
            }
        } catch (IOException e) {
            bfgLog.e(TAG, "Could not write " + file, e);
        }
    }

    /** Accepts a Boolean, a number (non-zero is true) or the text "true"/"yes"/"1". */
    public static boolean readBooleanFromDictionary(Hashtable<String, Object> dictionary, String key, boolean defaultValue) {
        Object value = dictionary.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // intValue truncates, so 0.5 counts as false and -1 as true.
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String text = (String) value;
            // Case is ignored for "true" and "yes", but "1" must match exactly. Any other text,
            // including " true" with a space, gives false rather than defaultValue.
            return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1");
        }
        // An absent key (null) or any other type falls back to defaultValue.
        return defaultValue;
    }

    // ----------------------------------------
    // Dates
    // ----------------------------------------

    /**
     * True when the server-adjusted time lies between the two dates (settings format). A null date
     * leaves that side open; a date that does not parse disables.
     */
    public static boolean isDateEnabled(String startDateTime, String endDateTime) {
        DateFormat formatter = sharedInstance().getDateFormatterCurrentZone();
        Date now = new Date(bfgTimeManager.adjustedNowMs());
        try {
            // Both ends are inclusive: a time exactly at start or exactly at end still counts as
            // enabled.
            if (startDateTime != null && now.before(formatter.parse(startDateTime))) {
                return false;
            }
            if (endDateTime != null && now.after(formatter.parse(endDateTime))) {
                return false;
            }
        } catch (ParseException e) {
            // A bad date on either side disables the whole window, even if the other side would
            // match.
            bfgLog.e(TAG, "Invalid date window: " + startDateTime + " - " + endDateTime);
            return false;
        }
        return true;
    }

    /** Offset of the device's time zone from GMT now, in seconds. */
    public static Integer getCurrentGMTOffset() {
        // Uses the offset in force now, daylight saving included. UTC-8 gives -28800 and UTC+5:30
        // gives 19800.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    // ----------------------------------------
    // Device and app
    // ----------------------------------------

    public static String getUniqueIdentifier() {
        return Settings.Secure.getString(bfgManager.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppIdentifier() {
        return bfgManager.getBaseContext().getPackageName();
    }

    public static String getAppName() {
        Context context = bfgManager.getBaseContext();
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /** The "bfg_override_app_name" setting when present, otherwise the app's label. */
    public static String getAppDisplayName() {
        return bfgSettings.getString(bfgSettings.BFG_OVERRIDE_APP_NAME, getAppName());
    }

    /** null when the package information cannot be read. */
    public static String getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        return (info == null) ? null : String.valueOf(info.versionCode);
    }

    /** null when the package information cannot be read. */
    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return (info == null) ? null : info.versionName;
    }

    private static PackageInfo getPackageInfo() {
        Context context = bfgManager.getBaseContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            bfgLog.e(TAG, "Package information not found", e);
            return null;
        }
    }

    public static String userPreferredLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceCarrier() {
        TelephonyManager telephony = (TelephonyManager) bfgManager.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Returns an empty string, not null, when the device has no telephony service.
        return (telephony == null) ? "" : telephony.getNetworkOperatorName();
    }

    /** The screen size in pixels as "WIDTHxHEIGHT", the longer side first when asked. */
    public static String getResolution(boolean longerSideFirst) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // A portrait 1080x1920 screen gives "1920x1080" with longerSideFirst and "1080x1920"
        // without. A landscape screen is never swapped.
        if (longerSideFirst && height > width) {
            width = metrics.heightPixels;
            height = metrics.widthPixels;
        }
        return width + "x" + height;
    }

    /** Large and extra-large screens count as tablets. */
    public static boolean isTablet() {
        // The mask keeps only the size bits. Only LARGE and XLARGE are at or above LARGE.
        int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean checkPlayServices(Activity activity) {
        // Any other result, such as missing, disabled or needing an update, gives false.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    // ----------------------------------------
    // Identifiers kept by bfgUDIDManager and bfgManager
    // ----------------------------------------

    /** The stored BFGUDID, or forty zeros before bfgUDIDManager has made one. */
    public static String bfgUDID() {
        return bfgSettings.getString(bfgSettings.BFG_SETTING_BFGUDID, ZERO_BFGUDID);
    }

    public static long uid() {
        // 0 when no UID has been stored.
        return bfgSettings.getLong(bfgSettings.BFG_SETTING_UID, 0L);
    }

    public static String googleAid() {
        return bfgSettings.getString(bfgSettings.BFG_SETTING_GAID, null);
    }

    /** 1 when the user limits ad tracking (the stored "enabled" flag is 0), else 0. */
    public static int googleLimitAdTracking() {
        // With no stored flag, the default 0 reads as limited. So 1 is returned until a non-zero
        // enabled flag is stored.
        return bfgSettings.getInteger(bfgSettings.BFG_SETTING_GAID_ENABLED, 0) == 0 ? 1 : 0;
    }

    public static String amazonAid() {
        return bfgSettings.getString(bfgSettings.BFG_SETTING_AAID, null);
    }

    /** 1 when the user limits ad tracking (the stored "enabled" flag is 0), else 0. */
    public static int amazonLimitAdTracking() {
        return bfgSettings.getInteger(bfgSettings.BFG_SETTING_AAID_ENABLED, 0) == 0 ? 1 : 0;
    }

    /** Lower-case hex SHA-1 of the UTF-8 bytes of the input. */
    public static String sha1StringAsHex(String input) throws NoSuchAlgorithmException {
        // An unsupported algorithm name throws NoSuchAlgorithmException, which callers must
        // handle.
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        byte[] digest = sha1.digest(input.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x formats a negative byte as its unsigned value, so (byte) -1 gives "ff". The 20
            // digest bytes give 40 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ----------------------------------------
    // URLs
    // ----------------------------------------

    /**
     * Replaces VAR_SERVER with the server named by the setting serverSettingKey (or
     * defaultServer), when a key is given, and VAR_BUNDLE_ID with bundleId (or this app's id).
     */
    public static String replaceURLKeywords(String serverSettingKey, String defaultServer, String url, String bundleId) {
        String result = url;
        if (serverSettingKey != null) {
            result = result.replace(VAR_SERVER, bfgSettings.getString(serverSettingKey, defaultServer));
        }
        // Runs after the server substitution, so a server value containing VAR_BUNDLE_ID is
        // replaced too. A null bundleId means this app's package name.
        return result.replace(VAR_BUNDLE_ID, (bundleId != null) ? bundleId : getAppIdentifier());
    }

    /** The POST address built from the path template, e.g. "VAR_SERVER/device/android/v1/VAR_BUNDLE_ID". */
    public static String standardizePostURL(String serverSettingKey, String defaultServer, String path) {
        return replaceURLKeywords(serverSettingKey, defaultServer, path, null);
    }

    // ----------------------------------------
    // UI and store key
    // ----------------------------------------

    /** Shows a plain alert with an OK button; safe to call from any thread. */
    public static void displayAlertWithTitle(final Activity activity, final String title, final String message) {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(getStringFromRes("ok"), null)
                        .show();
            }
        });
    }

    /**
     * Called when the setting "android_store_key" is absent. The app holds no key that can be
     * decrypted here, so decryption fails and NOTIFICATION_IAB_KEY_DECRYPT_FAILED is posted (with
     * no key), to which bfgPurchaseGoogle answers.
     */
    public static void getAndroidStoreKey() {
        bfgLog.e(TAG, "No store key available: android_store_key is not set and no key can be decrypted.");
        // Posted with no object, so listeners receive no key with the notification.
        NSNotification notification = NSNotification.notificationWithName(bfgPurchaseGoogle.NOTIFICATION_IAB_KEY_DECRYPT_FAILED, null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }
}
