/*
 * Holds a process-wide registry of typed configuration settings with case-insensitive keys, filled
 * once by the static initializer and used only through static methods. Each key is lowercased and
 * mapped to a RaveSetting holding a type, a required flag, a default and an ordered chain of
 * validators. A deprecated alias is registered as a second key that points at the same RaveSetting
 * object, so a write through either name is seen through both. A write goes through a one-time
 * deprecation warning, an existence check, type checking and the validators, then stores the
 * string and notifies listeners registered under the primary key. Reads return the stored string,
 * or the default when it is null, and the typed getters parse that string on every call.
 */
package co.midalor.sdk;

import android.util.Patterns;

import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.util.logger.RaveLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * This class manages Rave SDK configuration settings.
 * <p/>
 * Each setting has one of the following types: boolean, integer, string, and list.
 * Setting keys are case-insensitive, and deprecated keys map to their primary keys.
 */
public class RaveSettings {

    /**
     * Register a {@link RaveSettingListener} to be notified when a settting changes.
     *
     * @param key      the setting key to register a listener for. If setting key has been deprecated, then the primary key to which it maps will be used.
     * @param listener the listener to be notified of changes
     */
    public static void addSettingListener(String key, RaveSettingListener listener) {
        // Normalizes to the primary key, so a listener registered under a deprecated name, in any
        // case, joins the same list that fireSettingChange looks up. A null key throws
        // NullPointerException from toLowerCase.
        key = primaryKey(key);
        List<RaveSettingListener> listenerList = listeners.get(key.toLowerCase());
        if (listenerList == null) {
            listenerList = new ArrayList<RaveSettingListener>();
            listeners.put(key.toLowerCase(), listenerList);
        }
        // Duplicates are not filtered, so adding the same listener twice makes it run twice per
        // change. Registration does not check that the key is a known setting.
        listenerList.add(listener);
    }

    /**
     * Remove the given {@link RaveSettingListener} from receiving future notifications of setting changes.
     *
     * @param key      the setting key to remove the given listener from
     * @param listener the listener to be removed
     */
    public static void removeSettingListener(String key, RaveSettingListener listener) {
        // List.remove drops only the first matching entry, so a listener added twice must be
        // removed twice. An unknown key or an unregistered listener is ignored.
        List<RaveSettingListener> listenerList = listeners.get(primaryKey(key).toLowerCase());
        if (listenerList != null) {
            listenerList.remove(listener);
        }

    }

    /**
     * settingName is the key exactly as the caller passed it to set, which may be a deprecated or
     * differently cased name. newValue is the default, which may be null, when the setting was
     * cleared with null.
     */
    public static interface RaveSettingListener {

        /**
         * Invoked when the value of a setting changes.
         *
         * @param settingName the name (or key) of the setting that has changed
         * @param newValue    the new String value of the setting
         */

        public void onSettingChanged(String settingName, String newValue);

    }

    /**
     * The deprecated constants passed as the second argument of addSetting in the static block
     * become lowercased aliases that share their primary key's RaveSetting, and they trigger a
     * one-time warning on write.
     */
    @Deprecated
    public static final String RaveAllowForceDisconnect = "RaveAllowForceDisconnect";
    @Deprecated
    public static final String RaveAndroidUseDialogOverlay = "RaveAndroidUseDialogOverlay";
    @Deprecated
    public static final String RaveApplicationID = "RaveApplicationID";
    @Deprecated
    public static final String RaveAutoCrossAppLogin = "RaveAutoCrossAppLogin";
    @Deprecated
    public static final String RaveAutoGuestLogin = "RaveAutoGuestLogin";
    @Deprecated
    public static final String RaveAutoInstallConfigUpdates = "RaveAutoInstallConfigUpdates";
    @Deprecated
    public static final String RaveAutoSendGiftOnGrantedRequest = "RaveAutoSendGiftOnGrantedRequest";
    @Deprecated
    public static final String RaveAutoSyncInterval = "RaveAutoSyncInterval";
    /**
     * Key for setting the interval to check for configuration changes from the server.  This is
     * number of seconds.  This defaults to 21600, or 6 hours.
     */
    @Deprecated
    public static final String RaveConfigUpdateInterval = "RaveConfigUpdateInterval";
    @Deprecated
    public static final String RaveDefaultNewUserName = "RaveDefaultNewUserName";
    @Deprecated
    public static final String RaveDefaultResourcesPath = "RaveDefaultResourcesPath";
    @Deprecated
    public static final String RaveFBAlwaysUseLiveContacts = "RaveFBAlwaysUseLiveContacts";
    /**
     * The facebook application Id.
     */
    @Deprecated
    public static final String RaveFBApplicationId = "RaveFBApplicationId";
    @Deprecated
    public static final String RaveFBAutoUpdateContactsOnConnect = "RaveFBAutoUpdateContactsOnConnect";
    /**
     * The number of seconds between updates to the Facebook friend list.
     */
    @Deprecated
    public static final String RaveFBContactsUpdateInterval = "RaveFBContactsUpdateInterval";
    /**
     * The permissions to be requested during Facebook login.
     * For example: "user_friends, user_events"
     */
    @Deprecated
    public static final String RaveFBReadPermissions = "RaveFBReadPermissions";
    @Deprecated
    public static final String RaveFBUseGraphAPIv1 = "RaveFBUseGraphAPIv1";
    @Deprecated
    public static final String RaveGplusClientID = "RaveGplusClientID";
    @Deprecated
    public static final String RaveGplusContactsUpdateInterval = "RaveGplusContactsUpdateInterval";
    @Deprecated
    public static final String RaveGplusShareContentURL = "RaveGplusShareContentURL";
    @Deprecated
    public static final String RaveIOSBundleName = "RaveIOSBundleName";
    @Deprecated
    public static final String RaveIOSUseIDFAForDeviceID = "RaveIOSUseIDFAForDeviceID";
    @Deprecated
    public static final String RaveInitGameCenterOnStartUp = "RaveInitGameCenterOnStartUp";
    @Deprecated
    public static final String RaveLogLevel = "RaveLogLevel";
    @Deprecated
    public static final String RaveNetworkTimeout = "RaveNetworkTimeout";
    @Deprecated
    public static final String RavePhoneContactsUpdateInterval = "RavePhoneContactsUpdateInterval";
    @Deprecated
    public static final String RaveSceneServerHost = "RaveSceneServerHost";
    @Deprecated
    public static final String RaveServerURL = "RaveServerURL";
    @Deprecated
    public static final String RaveTWAllowWebAuthFallback = "RaveTWAllowWebAuthFallback";
    @Deprecated
    public static final String RaveTWCallbackURL = "RaveTWCallbackURL";
    @Deprecated
    public static final String RaveTWConsumerKey = "RaveTWConsumerKey";
    @Deprecated
    public static final String RaveTWConsumerSecret = "RaveTWConsumerSecret";
    @Deprecated
    public static final String RaveThirdPartySource = "RaveThirdPartySource";

    /**
     * Keyed by lowercased key; an alias and its primary key map to one shared RaveSetting
     * instance. These maps are declared above the static block because static initializers run in
     * textual order and addSetting writes into them.
     */
    private static HashMap<String, RaveSetting> settings = new HashMap<String, RaveSetting>();
    /**
     * Keyed by the lowercased primary key only, because addSettingListener, removeSettingListener
     * and fireSettingChange all pass the key through primaryKey first.
     */
    private static HashMap<String, List<RaveSettingListener>> listeners = new HashMap<String, List<RaveSettingListener>>();

    /**
     * Maps deprecated setting keys to the primary setting keys that replace them.
     */
    private static HashMap<String, String> fallbackToPrimaryKeys = new HashMap<String, String>();
    /**
     * Records which deprecated keys have already produced a warning. Entries are never set back to
     * FALSE, not even by reset(), so each alias warns at most once per process.
     */
    private static HashMap<String, Boolean> warnedFallback = new HashMap<String, Boolean>();

    static {
		/*
         * =====================
		 * General Settings
		 * =====================
		 */

        addSetting(General.ApplicationID, RaveApplicationID, new RaveSetting(SettingType.STRING, true, null, new UUIDValidator()));

        // Required, so checkRequiredSettings fails until a value is set. The validators run in
        // order: URLValidator(true, true) rejects anything not starting with https, then
        // RaveServerDomainValidator only logs hosts it does not recognize.
        addSetting(General.ServerURL, RaveServerURL, new RaveSetting(SettingType.STRING, true, null, new URLValidator(true, true), new RaveServerDomainValidator()));

        // The three-argument NumericRangeValidator treats 0 as off and otherwise needs 3600..86400
        // inclusive, so 0 and 7200 pass while 1800 throws.
        addSetting(General.AutoSyncInterval, RaveAutoSyncInterval, new RaveSetting(SettingType.INTEGER, false, "21600", new NumericRangeValidator(0, 3600, 86400)));    //Default 6 hours

        // PostInitValidator does not look at the value; it only limits when the setting may be
        // written.
        addSetting(General.AutoGuestLogin, RaveAutoGuestLogin, new RaveSetting(SettingType.BOOLEAN, false, "true", new PostInitValidator()));

        addSetting(General.AutoCrossAppLogin, RaveAutoCrossAppLogin, new RaveSetting(SettingType.BOOLEAN, false, "true", new PostInitValidator()));

        addSetting(General.AutoInstallConfigUpdates, RaveAutoInstallConfigUpdates, new RaveSetting(SettingType.BOOLEAN, false, "true"));

        // Allowed values are compared ignoring case but stored as given, so set(General.LogLevel,
        // "WARN") keeps "WARN" and get returns it uppercase.
        addSetting(General.LogLevel, RaveLogLevel, new RaveSetting(SettingType.STRING, false, "error", new StringArrayValidator("quiet", "error", "warn", "info", "verbose", "debug")));

        addSetting(General.AllowForceDisconnect, RaveAllowForceDisconnect, new RaveSetting(SettingType.BOOLEAN, false, "false"));

        // The two-argument validator has no off value and accepts 0..60000 inclusive, so 0 is an
        // ordinary accepted value and 60001 throws.
        addSetting(General.NetworkTimeout, RaveNetworkTimeout, new RaveSetting(SettingType.INTEGER, false, "30000", new NumericRangeValidator(0, 60000)));    //Default 30 seconds

        addSetting(General.ConfigUpdateInterval, RaveConfigUpdateInterval, new RaveSetting(SettingType.INTEGER, false, "21600", new NumericRangeValidator(0, 3600, 86400)));    //Default 6 hour

        addSetting(General.DefaultNewUserName, RaveDefaultNewUserName, new RaveSetting(SettingType.STRING, false, "sockmonkey"));

        addSetting(General.ThirdPartySource, RaveThirdPartySource, new RaveSetting(SettingType.STRING, false, null));
        addSetting(General.DefaultResourcesPath, RaveDefaultResourcesPath, new RaveSetting(SettingType.STRING, false, null));
        addSetting(General.AutoSendGiftOnGrantedRequest, RaveAutoSendGiftOnGrantedRequest, new RaveSetting(SettingType.BOOLEAN, false, "true"));

        // URLValidator(false, false) accepts http or https, but rejects a value ending in /.
        addSetting(General.SceneServerHost, RaveSceneServerHost, new RaveSetting(SettingType.STRING, false, null, new URLValidator(false, false)));
        // LIST values are kept as one comma-separated string, and getAsList splits this default
        // into three trimmed entries.
        addSetting(General.AutoSyncFriends, null, new RaveSetting(SettingType.LIST, false, "Facebook,Google+,Phonebook"));

        // Registered under a literal key with its own RaveSetting and no validators, so it stays
        // writable and holds a value separate from General.AutoMergeOnConnect below.
        addSetting("RaveSettings.Private.AutoMergeOnConnect", null,
                new RaveSetting(SettingType.BOOLEAN, false, "false"));

        // ReadOnlyValidator accepts only a value equal to the current one, ignoring case. With the
        // default "false", writing "true" throws while writing "FALSE" passes.
        addSetting(General.AutoMergeOnConnect, null, new RaveSetting(
                SettingType.BOOLEAN, false, "false", new ReadOnlyValidator()));

		/*
         * =====================
		 * Welcome Back Toast Notification Settings
		 * =====================
		 */

        addSetting(WelcomeBackToast.ShowOnAppStartup, null, new RaveSetting(SettingType.BOOLEAN, false, "true"));
        addSetting(WelcomeBackToast.ShowOnAuthentication, null, new RaveSetting(SettingType.BOOLEAN, false, "true"));
        addSetting(WelcomeBackToast.ShowOnPersonalization, null, new RaveSetting(SettingType.BOOLEAN, false, "true"));
		/*
         * =====================
		 * Facebook Settings
		 * =====================
		 */

        addSetting(Facebook.ApplicationId, RaveFBApplicationId, new RaveSetting(SettingType.STRING, false, null));

        addSetting(Facebook.ReadPermissions, RaveFBReadPermissions, new RaveSetting(SettingType.STRING, false, "public_profile,email,user_friends"));

        addSetting(Facebook.AlwaysUseLiveContacts, RaveFBAlwaysUseLiveContacts, new RaveSetting(SettingType.BOOLEAN, false, "false", new PostInitValidator()));

        // UnsupportedSettingValidator throws on every non-null write and a null write restores the
        // default, so this setting always reads as "false".
        addSetting(Facebook.UseGraphAPIv1, RaveFBUseGraphAPIv1, new RaveSetting(SettingType.BOOLEAN, false, "false", new UnsupportedSettingValidator("Please consult the documentation on migrating to Facebook Graph API v2.")));

        addSetting(Facebook.AppInviteURL, null, new RaveSetting(SettingType.STRING, false, null));

        addSetting(Facebook.AppEventsEnabled, null, new RaveSetting(SettingType.BOOLEAN, false, "false", new PostInitValidator()));

		/*
         * =====================
		 * Twitter Settings
		 * =====================
		 */

        addSetting(Twitter.ConsumerKey, RaveTWConsumerKey, new RaveSetting(SettingType.STRING, false, null));

        addSetting(Twitter.ConsumerSecret, RaveTWConsumerSecret, new RaveSetting(SettingType.STRING, false, null));

        addSetting(Twitter.CallbackURL, RaveTWCallbackURL, new RaveSetting(SettingType.STRING, false, null));

        addSetting(Twitter.AllowWebAuthFallback, RaveTWAllowWebAuthFallback, new RaveSetting(SettingType.BOOLEAN, false, "true"));
		/*
         * =====================
		 * Google Plus Settings
		 * =====================
		 */

        addSetting(GooglePlus.ClientID, RaveGplusClientID, new RaveSetting(SettingType.STRING, false, null));

        // URLValidator(false, true) allows plain http and a trailing slash.
        addSetting(GooglePlus.ShareContentURL, RaveGplusShareContentURL, new RaveSetting(SettingType.STRING, false, null, new URLValidator(false, true)));
		/*
         * ================================================================
		 * iOS specific Settings
		 * ================================================================
		 */
        addSetting(IOS.InitGameCenterOnStartUp, RaveInitGameCenterOnStartUp, new RaveSetting(SettingType.BOOLEAN, false, "false", new PostInitValidator()));
        addSetting(IOS.BundleName, RaveIOSBundleName, new RaveSetting(SettingType.STRING, false, null));
        addSetting(IOS.UseIDFAForDeviceID, RaveIOSUseIDFAForDeviceID, new RaveSetting(SettingType.BOOLEAN, false, "false"));
		/*
         * ================================================================
		 * Android specific Settings
		 * ================================================================
		 */
        addSetting(Android.UseDialogOverlay, RaveAndroidUseDialogOverlay, new RaveSetting(SettingType.BOOLEAN, false, "true"));
        addSetting(Android.MergeAnonOnDeferredCAL, null, new RaveSetting(SettingType.BOOLEAN, false, "true"));
        addSetting(Android.SkipPermissionChecks, null, new RaveSetting(SettingType.BOOLEAN, false, "false"));

        addSetting(DataMirror.Achievements, null, new RaveSetting(SettingType.LIST, false, null));
        addSetting(DataMirror.Leaderboards, null, new RaveSetting(SettingType.LIST, false, null));

		/*
         * ================================================================
		 * Contacts update interval Settings
		 * ================================================================
		 */
        addSetting(General.ContactsUpdateInterval, null, new RaveSetting(SettingType.INTEGER, false, "21600", new NumericRangeValidator(0, 3600, 86400)));    //Default 6 hours;
        // These per-network intervals get their own RaveSetting objects with default 0 and no
        // validators, so they hold values independent of General.ContactsUpdateInterval.
        addSetting(GooglePlus.ContactsUpdateInterval, null, new RaveSetting(SettingType.INTEGER, false, "0"));
        addSetting(Facebook.ContactsUpdateInterval, null, new RaveSetting(SettingType.INTEGER, false, "0"));
        addSetting(General.PhoneContactsUpdateInterval, null, new RaveSetting(SettingType.INTEGER, false, "0"));

        fallbackToPrimaryKeys.put(GooglePlus.ContactsUpdateInterval, General.ContactsUpdateInterval);
        fallbackToPrimaryKeys.put(Facebook.ContactsUpdateInterval, General.ContactsUpdateInterval);
        fallbackToPrimaryKeys.put(General.PhoneContactsUpdateInterval, General.ContactsUpdateInterval);

        // Seeds FALSE for every key present in fallbackToPrimaryKeys at this point, aliases added
        // by addSetting included. legacyWarning treats a missing entry the same way as FALSE.
        for (String key : fallbackToPrimaryKeys.keySet()) {
            warnedFallback.put(key, Boolean.FALSE);
        }

    }

    /**
     * Both keys are lowercased for the settings map, but the fallback value keeps the primary
     * key's original case, which primaryKey returns and the warning prints. For example, the
     * LogLevel call stores "ravesettings.general.loglevel" and "raveloglevel" and maps the latter
     * to "RaveSettings.General.LogLevel". Calling again with the same key replaces the earlier
     * RaveSetting.
     */
    public static void addSetting(String capitalizedSetting, String deprecatedSetting, RaveSetting setting) {
        settings.put(capitalizedSetting.toLowerCase(), setting);
        if (deprecatedSetting != null) {
            settings.put(deprecatedSetting.toLowerCase(), setting);
            fallbackToPrimaryKeys.put(deprecatedSetting.toLowerCase(), capitalizedSetting);
        }
    }

    /**
     * Points legacyKey at the RaveSetting stored under capitalizedKey, using both strings exactly
     * as passed, without lowercasing.
     */
    private static void addExtraFallback(String capitalizedKey, String legacyKey) {
        RaveSetting setting = settings.get(capitalizedKey);
        settings.put(legacyKey, setting);
        fallbackToPrimaryKeys.put(legacyKey, capitalizedKey);
    }

    /** The primary key that a deprecated key stands for, or the key itself. */
    private static String primaryKey(String key) {
        // Example: "RAVELOGLEVEL" lowercases to "raveloglevel", finds General.LogLevel and returns
        // "RaveSettings.General.LogLevel". A key with no mapping, or one mapped to an empty
        // string, comes back unchanged in its original case.
        String newKey = fallbackToPrimaryKeys.get(key.toLowerCase());
        return newKey != null && !newKey.isEmpty() ? newKey : key;
    }

    private static void legacyWarning(String legacySetting) {
        String newKey = fallbackToPrimaryKeys.get(legacySetting.toLowerCase());
        // Warns only for keys present in the fallback map, so unknown and primary keys stay
        // silent. The flag is set before logging so the message appears once per alias. Only the
        // set methods call this, so a read through a deprecated key never warns.
        if (newKey != null && !Boolean.TRUE.equals(warnedFallback.get(legacySetting.toLowerCase()))) {
            warnedFallback.put(legacySetting.toLowerCase(), Boolean.TRUE);
            RaveLog.w("RaveSettings", "Found deprecated key " + legacySetting + ", please use " + newKey + " instead");
        }
    }

    /**
     * Sets the value of the specified setting.
     *
     * @param setting the setting
     * @param value   the new setting value
     * @throws RaveSettingException if the setting is unknown or the value is not valid for it
     */
    public static void set(String setting, String value) throws RaveSettingException {
        // Runs before the existence check, so only a mapped alias logs here, and an unknown key
        // then throws from checkExistance.
        legacyWarning(setting);
        checkExistance(setting);
        RaveSetting actualSetting = settings.get(setting.toLowerCase());

        // A null value clears the explicit value. Validators are not consulted on this path, so
        // only the required flag can reject it.
        if (value == null) {

            //If the setting is required, do not allow setting to null, but otherwise allow nulling the value so the default
            //will be used.
            if (actualSetting.isRequired()) {
                throw createRequiredSettingNullException(setting);
            }

            actualSetting.value = null;
            // Listeners receive the default here, which is null for settings registered without
            // one, such as General.ThirdPartySource.
            fireSettingChange(setting, actualSetting.getDefaultValue());
        } else {

            // checkType must run before validate. NumericRangeValidator calls Integer.parseInt
            // without catching, so without this step a non-numeric string would escape as
            // NumberFormatException instead of RaveSettingException.
            checkType(setting, value);

            validate(setting, value);
            // Assigned only after every validator returns, so any throw keeps the previous value
            // and fires no listener.
            actualSetting.value = value;

            fireSettingChange(setting, value);
        }
    }

    /**
     * Sets the value of the specified setting.
     *
     * @param setting the setting
     * @param value   the new setting value
     * @throws RaveSettingException if the setting is unknown or the value is not valid for it
     */
    public static void set(String setting, boolean value) throws RaveSettingException {
        legacyWarning(setting);
        checkExistance(setting);

        RaveSetting actualSetting = settings.get(setting.toLowerCase());

        if (actualSetting.getType() != SettingType.BOOLEAN) {
            // Reuses the message built for reads, so a mismatch here reports that the setting is
            // not of type boolean.
            throw createInvalidTypeGetException(setting, "boolean");
        }
        // Stored as "true" or "false", so validators and listeners see the same strings that a
        // string write would give them.
        String stringValue = Boolean.toString(value);
        validate(setting, stringValue);

        actualSetting.value = stringValue;

        fireSettingChange(setting, stringValue);

    }

    /**
     * Sets the value of the specified setting.
     *
     * @param setting the setting
     * @param value   the new setting value
     * @throws RaveSettingException if the setting is unknown or the value is not valid for it
     */
    public static void set(String setting, int value) throws RaveSettingException {
        legacyWarning(setting);
        checkExistance(setting);

        RaveSetting actualSetting = settings.get(setting.toLowerCase());
        // BOOLEAN settings also take an int. Only 0 and 1 read back through getAsBoolean; any
        // other number is stored as its decimal string, which getAsBoolean rejects.
        if (actualSetting.getType() != SettingType.INTEGER && actualSetting.getType() != SettingType.BOOLEAN) {
            throw createInvalidTypeGetException(setting, "integer");
        }

        // No checkType is needed: the decimal form of an int always parses, so
        // NumericRangeValidator's parseInt cannot fail.
        String stringValue = Integer.toString(value);
        validate(setting, stringValue);

        actualSetting.value = stringValue;

        fireSettingChange(setting, stringValue);
    }

    /**
     * Gets the value of a setting as a String.  Note, settings are case-insensitive.
     *
     * @param setting the setting key.  This is not case-sensitive.
     * @return the setting value
     */
    public static String get(String setting) throws RaveSettingException {
        // Reads do not call legacyWarning. A deprecated key returns its primary setting's value
        // because both names share one RaveSetting.
        checkExistance(setting);
        RaveSetting actualSetting = settings.get(setting.toLowerCase());

        String sValue = actualSetting.value;
        // The result can still be null when the setting has neither an explicit value nor a
        // default.
        if (sValue == null) {
            sValue = actualSetting.getDefaultValue();
        }

        return sValue;
    }

    /**
     * Gets the value of a {@link SettingType#BOOLEAN} setting.  Note, settings are case-insensitive.
     *
     * @param setting the setting key.  This is not case-sensitive.
     * @return the setting value
     */
    public static boolean getAsBoolean(String setting) throws RaveSettingException {
        checkExistance(setting);
        RaveSetting actualSetting = settings.get(setting.toLowerCase());

        if (actualSetting.getType() != SettingType.BOOLEAN) {
            throw createInvalidTypeGetException(setting, "boolean");
        }

        // Every BOOLEAN registered in the static block has a non-null default, so this fallback
        // yields a string for those settings.
        String sValue = actualSetting.value;
        if (sValue == null) {
            sValue = actualSetting.getDefaultValue();
        }

        // Accepts the same six spellings as checkType, ignoring case, so "YES" reads as true and
        // "0" reads as false.
        if (sValue.equalsIgnoreCase("true") || sValue.equalsIgnoreCase("yes") || sValue.equalsIgnoreCase("1")) {
            return true;
        } else if (sValue.equalsIgnoreCase("false") || sValue.equalsIgnoreCase("no") || sValue.equalsIgnoreCase("0")) {
            return false;
        } else {
            // Reached only when the stored or default string is none of the six spellings, for
            // example "2" written through set(String, int).
            throw createInvalidTypeGetException(setting, "boolean");
        }

    }

    /**
     * Gets the value of a {@link SettingType#INTEGER} setting.  Note, settings are case-insensitive.
     *
     * @param setting the setting key.  This is not case-sensitive.
     * @return the setting value
     */
    public static int getAsInteger(String setting) throws RaveSettingException {
        checkExistance(setting);
        RaveSetting actualSetting = settings.get(setting.toLowerCase());

        if (actualSetting.getType() != SettingType.INTEGER) {
            throw createInvalidTypeGetException(setting, "integer");
        }

        String sValue = actualSetting.value;
        if (sValue == null) {
            sValue = actualSetting.getDefaultValue();
        }

        try {
            // Every INTEGER default in the static block is numeric. A parse failure, including a
            // null string, surfaces as RaveSettingException rather than NumberFormatException.
            return Integer.parseInt(sValue);
        } catch (NumberFormatException e) {
            throw createInvalidTypeGetException(setting, "integer");
        }
    }

    /**
     * Gets the value of a {@link SettingType#LIST} setting as a String list.  The settings are internally stored
     * as a comma separated list of values.
     *
     * @param setting the setting key.  This is not case-sensitive.
     * @return the setting value
     */
    public static List<String> getAsList(String setting) throws RaveSettingException {
        checkExistance(setting);
        RaveSetting actualSetting = settings.get(setting.toLowerCase());

        if (actualSetting.getType() != SettingType.LIST) {
            throw createInvalidTypeGetException(setting, "list");
        }

        String sValue = actualSetting.value;
        if (sValue == null) {
            sValue = actualSetting.getDefaultValue();
        }
        // Both are null only for LIST settings with no default, such as DataMirror.Achievements
        // while unset; callers then get null, not an empty list.
        if (sValue == null) {
            return null;
        }
        // StringTokenizer drops empty fields, so "a,,b" yields [a, b], while a field made only of
        // spaces survives and trims to "". Example: " Facebook , Google+" gives [Facebook,
        // Google+].
        StringTokenizer tok = new StringTokenizer(sValue, ",");
        List<String> list = new ArrayList<String>();
        while (tok.hasMoreTokens()) {
            list.add(tok.nextToken().trim());
        }
        return list;
    }

    /**
     * Determines if a setting has a value set explicitly by the application developer.
     * If this returns <code>false</code>, then a call to {@link #get(String)} will use the default for the setting.
     *
     * @param setting The setting
     * @return <code>true</code> if the application developer has set this setting with a value
     */
    public static boolean isSet(String setting) throws RaveSettingException {
        checkExistance(setting);

        RaveSetting actualSetting = settings.get(setting.toLowerCase());

        // Only the explicit value counts, so after set(key, null) or reset() this is false even
        // when a default exists.
        String sValue = actualSetting.value;
        if (sValue == null) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isKnownSetting(String setting) throws RaveSettingException {
        // Deprecated aliases count as known. A null argument throws NullPointerException from
        // toLowerCase.
        return settings.containsKey(setting.toLowerCase());
    }

    public static void checkRequiredSettings() throws RaveSettingException {
        for (String key : settings.keySet()) {
            // An alias shares its primary key's RaveSetting, so skipping aliases checks each
            // object once and never reports a missing value under a deprecated name.
            if (fallbackToPrimaryKeys.containsKey(key)) {
                //Skip deprecated key mappings
                continue;
            }
            RaveSetting setting = settings.get(key);

            if (setting.isRequired() && setting.value == null) {
                // The message names the lowercased key. HashMap iteration order is unspecified, so
                // when several required settings are missing, which one gets reported is not
                // fixed.
                throw createRequiredSettingMissingException(key);
            }
        }
    }

    private static void checkExistance(String setting) throws RaveSettingException {
        if (settings.containsKey(setting.toLowerCase()) == false) {
            throw createUnrecognizedSettingException(setting);
        }
    }

    private static void checkType(String setting, String value) throws RaveSettingException {
        RaveSetting actualSetting = settings.get(setting.toLowerCase());

        // Only BOOLEAN and INTEGER are checked. STRING and LIST accept any non-null string and
        // leave content rules to the validators.
        switch (actualSetting.getType()) {

            case BOOLEAN:
                if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false") && !value.equalsIgnoreCase("yes") && !value.equalsIgnoreCase("no") && !value.equalsIgnoreCase("1") && !value.equalsIgnoreCase("0")) {
                    throw createInvalidTypeException(setting, "boolean (true/false/yes/no)");
                }
                break;
            case INTEGER:
                try {
                    // Values outside the int range, such as "3000000000", fail here just as
                    // non-digits do.
                    Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw createInvalidTypeException(setting, "integer");
                }
                break;

        }

    }

    private static void validate(String setting, String value) throws RaveSettingException {
        RaveSetting actualSetting = settings.get(setting.toLowerCase());
        // Validators arrive as varargs, so a setting registered with none has an empty array and
        // the loop does nothing. The first validator that throws stops the rest.
        if (actualSetting.getValidators() != null) {
            RaveSettingValidator[] validators = actualSetting.getValidators();
            for (RaveSettingValidator validator : validators) {
                validator.validate(setting, value);
            }
        }

    }

    private static RaveSettingException createUnrecognizedSettingException(String setting) {
        return new RaveSettingException("Unrecognized Setting \"" + setting + "\"");
    }

    private static RaveSettingException createAlreadyInitializedException(String setting) {
        return new RaveSettingException("Rave Setting \"" + setting + "\" can only be made before Rave Social is initialized.");
    }

    private static RaveSettingException createInvalidTypeException(String setting, String type) {
        return new RaveSettingException("Rave Setting \"" + setting + "\" can only be set as \"" + type + "\"");
    }

    private static RaveSettingException createInvalidTypeGetException(String setting, String type) {
        return new RaveSettingException("Rave Setting \"" + setting + "\" is not of type \"" + type + "\"");
    }

    private static RaveSettingException createRequiredSettingMissingException(String setting) {
        return new RaveSettingException("Required Rave Setting \"" + setting + "\" is not set");
    }

    private static RaveSettingException createRequiredSettingNullException(String setting) {
        return new RaveSettingException("Required Rave Setting \"" + setting + "\" can not set to null");
    }

    private static RaveSettingException createValidationException(String setting, String value, String validation) {
        return new RaveSettingException("Invalid value \"" + value + "\" for Rave Setting \"" + setting + "\" - it must be " + validation);
    }

    private static RaveSettingException createUnsupportedSettingException(String setting, String additionalInfo) {
        return new RaveSettingException("Rave Setting \"" + setting + "\" is no longer supported. " + additionalInfo);
    }

    private static void fireSettingChange(String setting, String newValue) {
        // Listeners are looked up by the primary key name, lowercased. They run
        // synchronously in order of registration, after the new value is stored.
        List<RaveSettingListener> possibles = listeners.get(primaryKey(setting).toLowerCase());
        if (possibles != null) {
            for (RaveSettingListener listener : possibles) {
                // Passes the key as the caller wrote it, not the primary key, so one listener may
                // see "RaveLogLevel" or "RaveSettings.General.LogLevel" for the same setting.
                listener.onSettingChanged(setting, newValue);
            }
        }
    }

    public static class PostInitValidator implements RaveSettingValidator {

        public PostInitValidator() {
        }

        @Override
        public void validate(String setting, String value) throws RaveSettingException {
            // Any non-null write is refused once RaveSystemManager reports initialization,
            // whatever the value.
            if (RaveSystemManager.isInitializedInternal()) {
                throw createAlreadyInitializedException(setting);
            }
        }
    }

    static class ReadOnlyValidator implements RaveSettingValidator {

        public ReadOnlyValidator() {
        }

        @Override
        public void validate(String setting, String value) throws RaveSettingException {
            // Compares against the current effective value from get, so the default is used when
            // nothing has been set explicitly.
            if (RaveSettings.get(setting).equalsIgnoreCase(value) == false) {
                throw new RaveSettingException("RaveSetting " + setting + " may not be modified");
            }
        }
    }

    public static class UnsupportedSettingValidator implements RaveSettingValidator {
        private String errorText;

        public UnsupportedSettingValidator(String errorText) {
            this.errorText = errorText;
        }

        @Override
        public void validate(String setting, String value) throws RaveSettingException {
            // The message adds errorText after the fixed not-supported sentence.
            throw createUnsupportedSettingException(setting, errorText);
        }
    }

    public static class URLValidator implements RaveSettingValidator {

        private boolean requireSSL = false;
        private boolean allowEndingSlash = false;

        public URLValidator(boolean requireSSL, boolean allowEndingSlash) {
            this.requireSSL = requireSSL;
            this.allowEndingSlash = allowEndingSlash;
        }

        @Override
        public void validate(String setting, String value) throws RaveSettingException {
            if (Patterns.WEB_URL.matcher(value).matches() == false) {
                throw createValidationException(setting, value, "a valid URL");
            }

            if (requireSSL && !value.toLowerCase(Locale.US).startsWith("https")) {
                throw createValidationException(setting, value, "a valid URL starting with https");
            }
            if (value != null && value.length() > 0 && !allowEndingSlash && value.charAt(value.length() - 1) == '/') {
                throw createValidationException(setting, value, "a valid URL not ending in /");
            }
        }
    }

    public static class NumericRangeValidator implements RaveSettingValidator {

        private int min = 0;
        private int max = 0;
        /**
         * off and offDefined are set only by the three-argument constructor, so with the
         * two-argument one, -1 is never treated as off.
         */
        private int off = -1;
        private boolean offDefined = false;

        /**
         * Create a validator for numeric fields with an allowed range.
         *
         * @param min the minimum allowed value, inclusively
         * @param max the maximum allowed value, inclusively
         */
        public NumericRangeValidator(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Create a validator for numeric fields with an allowed range and a specific value may be set to disable the setting.
         *
         * @param off the value used to disable the setting
         * @param min the minimum allowed value, inclusively
         * @param max the maximum allowed value, inclusively
         */
        public NumericRangeValidator(int off, int min, int max) {
            offDefined = true;
            this.off = off;
            this.min = min;
            this.max = max;
        }

        @Override
        public void validate(String setting, String value) throws RaveSettingException {
            // Expects a numeric string, which the set paths guarantee through checkType or
            // Integer.toString.
            int intValue = Integer.parseInt(value);
            if (offDefined && intValue == off) {
                //Off setting will disable. Leave.
                return;
            }
            // Both bounds are inclusive. For (0, 3600, 86400) the message reads "between 3600 and
            // 86400 or 0 to disable ".
            if (intValue < min || intValue > max) {
                throw createValidationException(setting, value, "between " + min + " and " + max + (offDefined ? " or " + off + " to disable " : ""));
            }

        }
    }

    public static class StringArrayValidator implements RaveSettingValidator {

        private String[] validValues;

        public StringArrayValidator(String... validValues) {
            this.validValues = validValues;
        }

        @Override
        public void validate(String setting, String value) throws RaveSettingException {
            boolean isValid = false;
            for (int i = 0; i < validValues.length; i++) {
                if (validValues[i].equalsIgnoreCase(value)) {
                    isValid = true;
                    break;
                }
            }
            if (!isValid) {
                // Builds the list of allowed values for the message, for example "quiet, error,
                // warn, info, verbose, debug" for General.LogLevel.
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < validValues.length; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(validValues[i]);
                }
                throw createValidationException(setting, value, sb.toString());
            }
        }
    }

    public static class UUIDValidator implements RaveSettingValidator {

        public UUIDValidator() {
        }

        @Override
        public void validate(String setting, String value) throws RaveSettingException {

            // Expects exactly 32 characters of lowercase hex with no dashes. A 36-character dashed
            // form fails on length, and uppercase letters fail the pattern, which must match the
            // whole string.
            if (value.length() != 32) {
                throw createValidationException(setting, value, "a valid UUID length");
            }

            if (!value.matches("[0-9a-f]*")) {
                throw createValidationException(setting, value, "hexadecimal");
            }
        }
    }

    public static class RaveServerDomainValidator implements RaveSettingValidator {

        @Override
        public void validate(String setting, String value) throws RaveSettingException {
            URL serverURL = null;
            try {
                // Only a malformed URL throws. A host outside the accepted suffixes and loopback
                // names is logged as an error, and the value is still accepted.
                serverURL = new URL(value);
            } catch (MalformedURLException e) {
                throw createValidationException(setting, value, "a valid URL");
            }
            String serverHost = serverURL.getHost();
            // The suffix tests use endsWith on the host alone, so any host ending with one of the
            // listed suffixes passes without a log.
            if (serverHost.endsWith("rave-eng.com")) {
                //OK
            } else if (serverHost.endsWith("rave-api.com")) {
                //OK
            } else if (serverHost.endsWith("localhost")) {
                //OK
            } else if (serverHost.equals("127.0.0.1")) {
                //OK
            } else {
                RaveLog.e("MidaLor", "The Rave Server URL [" + value + "] is not using a recognized server domain");
            }
        }
    }

    /**
     * One instance per registered primary setting, shared with its alias. The outer class writes
     * value directly; it stays null until set explicitly, and reads fall back to defaultValue
     * while it is null.
     */
    public static class RaveSetting {

        private SettingType type = SettingType.STRING;
        private boolean required = false;
        private String defaultValue;
        private String value;
        private RaveSettingValidator[] validators = null;

        public RaveSetting(SettingType type, boolean required, String defaultValue, RaveSettingValidator... validators) {
            super();
            this.type = type;
            this.required = required;
            this.defaultValue = defaultValue;
            this.validators = validators;

            value = null;
        }

        public SettingType getType() {
            return type;
        }

        public boolean isRequired() {
            return required;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public RaveSettingValidator[] getValidators() {
            return validators;
        }

    }

    /**
     * An implementation rejects a value by throwing and accepts it by returning normally. It
     * receives the key as passed to set and the value already converted to a string.
     */
    public static interface RaveSettingValidator {

        public void validate(String setting, String value) throws RaveSettingException;

    }

    public static enum SettingType {
        STRING, BOOLEAN, INTEGER, LIST
    }

    /**
     * Unchecked, so the throws clauses on the public methods do not force callers to catch it.
     */
    public static class RaveSettingException extends RuntimeException {

        private static final long serialVersionUID = 3210731602089257136L;

        public RaveSettingException(String detailMessage) {
            super(detailMessage);
        }

    }

    /**
     * Each group class builds keys as "RaveSettings.<simple class name>.<name>", so
     * WelcomeBackToast.ShowOnAppStartup is "RaveSettings.WelcomeBackToast.ShowOnAppStartup".
     */
    public static final class WelcomeBackToast {

        protected static final String keyPath(String key) {
            return KeyGenerator.keyPath(WelcomeBackToast.class, key);
        }

        public static final String ShowOnAppStartup = keyPath("ShowOnAppStartup");
        public static final String ShowOnAuthentication = keyPath("ShowOnAuthentication");
        public static final String ShowOnPersonalization = keyPath("ShowOnPersonalization");
        public static final String ContactsUpdateInterval = keyPath("ContactsUpdateInterval");
    }

    public static final class DataMirror {

        protected static final String keyPath(String key) {
            return KeyGenerator.keyPath(DataMirror.class, key);
        }

        public static final String Achievements = keyPath("Achievements");
        public static final String Leaderboards = keyPath("Leaderboards");
    }

    public static final class GooglePlus {

        protected static final String keyPath(String key) {
            return KeyGenerator.keyPath(GooglePlus.class, key);
        }

        @Deprecated
        public static final String ContactsUpdateInterval = keyPath("ContactsUpdateInterval");
        public static final String ClientID = keyPath("ClientID");
        public static final String ShareContentURL = keyPath("ShareContentURL");
    }

    /**
     * Package-private, so these constants are reachable only inside this package, though the
     * settings can still be addressed from anywhere by their string keys.
     */
    static final class Twitter {

        protected static final String keyPath(String key) {
            return KeyGenerator.keyPath(Twitter.class, key);
        }

        public static final String ConsumerKey = keyPath("ConsumerKey");
        public static final String ConsumerSecret = keyPath("ConsumerSecret");
        public static final String CallbackURL = keyPath("CallbackURL");
        public static final String AllowWebAuthFallback = keyPath("AllowWebAuthFallback");

    }

    public static final class Facebook {

        protected static final String keyPath(String key) {
            return KeyGenerator.keyPath(Facebook.class, key);
        }

        @Deprecated
        public static final String ContactsUpdateInterval = keyPath("ContactsUpdateInterval");
        public static final String AppEventsEnabled = keyPath("AppEventsEnabled");
        public static final String ApplicationId = keyPath("ApplicationId");
        public static final String ReadPermissions = keyPath("ReadPermissions");
        public static final String UseGraphAPIv1 = keyPath("UseGraphAPIv1");
        public static final String AlwaysUseLiveContacts = keyPath("AlwaysUseLiveContacts");
        public static final String AppInviteURL = keyPath("AppInviteURL");

    }

    public static final class Android {

        protected static final String keyPath(String key) {
            return KeyGenerator.keyPath(Android.class, key);
        }

        public static final String UseDialogOverlay = keyPath("UseDialogOverlay");
        public static final String MergeAnonOnDeferredCAL = keyPath("MergeAnonOnDeferredCAL");
        public static final String SkipPermissionChecks = keyPath("SkipPermissionChecks");
    }

    public static final class IOS {

        protected static final String keyPath(String key) {
            return KeyGenerator.keyPath(IOS.class, key);
        }

        public static final String BundleName = keyPath("BundleName");
        public static final String InitGameCenterOnStartUp = keyPath("InitGameCenterOnStartUp");
        public static final String UseIDFAForDeviceID = keyPath("UseIDFAForDeviceID");

    }

    public static final class General {

        protected static final String keyPath(String key) {
            return KeyGenerator.keyPath(General.class, key);
        }

        public static final String ApplicationID = keyPath("ApplicationID");
        public static final String ServerURL = keyPath("ServerURL");
        public static final String AutoSyncInterval = keyPath("AutoSyncInterval");
        public static final String AutoGuestLogin = keyPath("AutoGuestLogin");

        public static final String AutoCrossAppLogin = keyPath("AutoCrossAppLogin");
        public static final String LogLevel = keyPath("LogLevel");
        public static final String AllowForceDisconnect = keyPath("AllowForceDisconnect");
        public static final String AutoInstallConfigUpdates = keyPath("AutoInstallConfigUpdates");
        public static final String NetworkTimeout = keyPath("NetworkTimeout");
        @Deprecated
        public static final String PhoneContactsUpdateInterval = keyPath("PhoneContactsUpdateInterval");

        /**
         * Key for setting the interval to check for configuration changes from the server, as number of seconds between checks.
         */
        public static final String ConfigUpdateInterval = keyPath("ConfigUpdateInterval");

        public static final String DefaultNewUserName = keyPath("DefaultNewUserName");

        public static final String ThirdPartySource = keyPath("ThirdPartySource");

        public static final String DefaultResourcesPath = keyPath("DefaultResourcesPath");

        public static final String AutoSendGiftOnGrantedRequest = keyPath("AutoSendGiftOnGrantedRequest");

        public static final String SceneServerHost = keyPath("SceneServerHost");

        public static final String AutoSyncFriends = keyPath("AutoSyncFriends");

        public static final String AutoMergeOnConnect = keyPath("AutoMergeOnConnect");

        public static final String ContactsUpdateInterval = keyPath("ContactsUpdateInterval");
    }

    /**
     * Uses getSimpleName, so renaming a group class changes every key it produces and no longer
     * matches key strings written elsewhere.
     */
    private static class KeyGenerator {

        public static String keyPath(Class<?> parentClass, String key) {
            StringBuilder sb = new StringBuilder();
            sb.append("RaveSettings").append(".").append(parentClass.getSimpleName()).append(".").append(key);
            return sb.toString();
        }

    }

    /**
     * Reset all settings back to their defaults and remove all setting listeners.
     */
    public static void reset() {
        RaveLog.d("MidaLor", "Resetting Settings to defaults");
        // Visits shared alias entries twice, which is harmless. Registrations, defaults and
        // warnedFallback stay as they are, and no listener is notified of the cleared values.
        for (RaveSetting setting : settings.values()) {
            setting.value = null;
        }
        listeners.clear();

    }

}
