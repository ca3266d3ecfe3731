/*
 * Keeps one process-wide store of settings in two hashtables. The first is a writable main table,
 * loaded from disk on first use and filled in from a defaults resource. The second is an override
 * table, replaced from its own resource, whose non-null entries win on every read. Static
 * accessors create the shared instance lazily, and the typed getters convert whatever object is
 * stored into the requested type, with a fallback default. Each set posts a change notification,
 * and the main table is written back to disk by write, which also runs when the app pauses or
 * stops. The JSON helpers convert between org.json objects and nested Hashtable/Vector structures.
 */
package com.telvator.bfglib;

import android.content.Context;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton class to manage our settings.
 * Can record any type of data, and provides
 * a single point of settings management
 */
public class bfgSettings {
    private static final String TAG = "bfgSettings";

    /**
     * These strings are the keys stored in the tables, on disk and in the JSON resources, so a
     * value persisted under an old string is no longer found if one of them changes.
     */
    public static final String BFGPROMODASHBOARD_SETTING_ENABLED = "dashboard_active";
    public static final String BFGPROMODASHBOARD_SETTING_LAST_SHOWN_DTM = "dashboard_last_shown_dtm";
    public static final String BFGPROMODASHBOARD_SETTING_TIMEOUT = "dashboard_timeout";
    public static final String BFGPROMODASHBOARD_SETTING_TRIGGER_COUNTDOWN = "dashboard_show_after_this_many_runs";

    public static final String BFG_SETTING_BFGUDID = "BFGUDID";
    public static final String BFG_SETTING_GAME_SERVICE_TOKEN = "game_service_token";

    public static final String BFG_SETTING_SESSION_ID = "session_id";
    public static final String BFG_SETTING_SESSION_STARTTIME = "session_starttime";
    public static final String BFG_SETTING_SESSION_ENDTIME = "session_endtime";
    public static final String BFG_SETTING_LAST_KNOWN_SESSION_DURATION = "session_duration";
    public static final String BFG_SETTING_SESSION_PLAYTIME = "game_playtime";

    public static final String BFG_SETTING_GAME_SERVICE_TOKEN_ENVIRONMENT = "game_service_token_environment";
    public static final String BFG_SETTING_GAME_SERVICE_IDENTIFIER = "game_service_identifier";

    public static final String BFG_SETTING_APP_ID = "app_store_id";
    public static final String BFG_SETTING_STORE_KEY = "android_store_key";
    public static final String BFG_SETTING_APP_STORE = "app_store";
    public static final String BFG_SETTING_DEBUG_APP_STORE = "purchaseDebugMode";
    public static final String BFG_SETTING_DEFAULT_IAP_APPID = "iap_default_product_id";
    public static final String BFG_SETTING_REVIEW_URL = "review_url";
    public static final String BFG_SETTING_PLACEMENT_DEBUG_MODE = "placementDebugMode";

    public static final String BFG_SETTING_NOTIFICATION_PROMPTS = "notification";
    public static final String BFG_SETTING_LOCAL_NOTIFICATION_SET = "local_notification_set";
    public static final String BFG_SETTING_LOCAL_NOTIFICATION_SEQUENCE_ID = "local_notification_sequence_id";

    public static final String BFG_SETTING_RATING_ENABLED = "ratings_prompt";
    public static final String BFG_SETTING_RATING_URL = "rating_url";
    public static final String BFG_SETTING_RATING_USED = "rating_happened";

    public static final String BFG_SETTING_REPORTING_PERCENTAGE = "reportingPercentage";
    public static final String BFG_SETTING_AUTHFLOW_REPORTING_PERCENTAGE = "authFlowReportingSamplePercentage";
    public static final String BFG_SETTING_REPORTING_PRICE_OVERRIDE = "reporting_price_override";

    public static final String BFGSETTING_AMZN_USERID = "iap_amzn_user_id";
    public static final String BFG_SETTING_JAILED_SKUS = "jailed_skus";

    public static final String BFGSETTING_NEWSLETTER_SENT = "newsletter_subscribed";
    public static final String BFG_SETTING_MOBILE_SERVICE_DBG = "mts_serverdomain";
    public static final String BFG_SETTING_MESSAGE_ENV = "message_env";

    public static final String BFG_SETTING_GAID = "GoogleAdvertisingID";
    public static final String BFG_SETTING_GAID_ENABLED = "googleAdvertisingEnabled";
    public static final String BFG_SETTING_AAID = "AmazonAdvertisingID";
    public static final String BFG_SETTING_AAID_ENABLED = "amazonAdvertisingEnabled";

    public static final String BFG_SETTING_HASOFFERS = "hasoffers";
    public static final String BFG_SETTING_KONTAGENT = "kontagent";
    public static final String BFG_SETTING_PLAYHAVEN = "playhaven";
    public static final String BFG_SETTING_GDN = "bfg_gdn";
    public static final String BFG_SETTING_GDN_TIMEOUT = "gdnt";
    public static final String BFG_SETTING_RAVE = "rave";
    public static final String BFG_SETTING_VMODE = "vmode";
    public static final String BFG_SETTING_CRASH_ANALYTICS = "crashanalytics";
    public static final String BFG_SETTING_UID = "UID";

    public static final String BFG_OVERRIDE_APP_NAME = "bfg_override_app_name";

	/**
	 * Posted by set after every change, including removals, with a parameter table holding "key"
	 * and, unless the value was removed, "value".
	 */
	public static final String NOTIFICATION_BFGSETTING_CHANGED = "NOTIFICATION_BFGSETTING_CHANGED";

    public static final String BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS = "time_manager_delta";

    public static final String BFG_UA_TEST_SCRIPT_PATH	= "ua_test_script_path";		//	Path to the UA testing step scripts
    public static final String BFG_UA_TEST_DATABASE_PATH = "ua_test_database_path";	//	Path to the UA testing database
    public static final String BFG_TOAST_ENABLED		= "bfg_toast_enabled";		//	Whether BFG toasts are enabled or not

    public static final String BFG_DEFERRED_DEEP_LINK = "bfg_deferred_deep_link";

	/**
	 * Main writable table; it is the only table that saveToFile persists, and defaults are merged
	 * into it.
	 */
	private Hashtable<String, Object> mSettings;
    /**
     * Replaced wholesale by loadOverrideSettings and checked before mSettings by get and
     * getBoolean; set never writes here, so an override keeps winning after a set of the same key.
     */
    private Hashtable<String, Object> mOverrideSettings;
	/**
	 * Created lazily once; destroy does not clear it.
	 */
	private static bfgSettings sSharedInstance;
    private static final String BFGLIB_PREFERENCES = "bfglib_settings";
    private static final String BFGLIB_OVERRIDE_PREFERENCES = "bfglib_settings_override";

	/**
	 * If still null when loadFromDisk runs, it is filled from bfgManager.getWorkingContext().
	 */
	private static Context mContext;

	/**
	 * The context is stored before initialize so that the first loadFromDisk reads with this
	 * context rather than the fallback.
	 */
	public static void initializeWithContext(Context context){
		mContext = context;
		initialize();
	}

	/**
	 * Creates the instance only on the first call, but the observer registration further down runs
	 * on every call that finds an instance.
	 */
	public static void initialize(){
		if(sSharedInstance == null){
			sSharedInstance = new bfgSettings();
			sSharedInstance.mSettings = new Hashtable<String, Object>();
            // Both tables exist before loadFromDisk runs, because readFromDisk is handed mSettings
            // and its result replaces it.
            sSharedInstance.mOverrideSettings = new Hashtable<String, Object>();

            //	Load settings from disk
            sSharedInstance.loadFromDisk();

			bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
		}

		if(sSharedInstance != null){
			NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
			if(notificationCenter != null){

                //  Save settings when the app is paused or stopped
                notificationCenter.addObserver(sSharedInstance, "notificationResignation", "bfg_app_pause", null);
                notificationCenter.addObserver(sSharedInstance, "notificationResignation", "bfg_app_stop", null);
			}
		}
	}

	/**
	 * Only removes the observers; the instance and its tables stay, so later getters keep working,
	 * and a later initialize registers the observers again.
	 */
	public static void destroy(){
		if(sSharedInstance != null){
			NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
			notificationCenter.removeObserver(sSharedInstance);
		}
	}

	/**
	 * The lock serializes lazy creation among callers of this method.
	 */
	private synchronized static bfgSettings getSharedInstance(){
		bfgSettings sharedInstance = sSharedInstance;
		if(sharedInstance == null){
			initialize();
			sharedInstance = sSharedInstance;
		}
		return sharedInstance;
	}
	
	/**
	 * Order matters: defaults are merged into the disk-loaded table first, then the override table
	 * is replaced from its resource; nothing is written to disk here.
	 */
	public static void loadSettingsFromFile(String fileName) {
		bfgSettings sharedInstance = getSharedInstance();
		if(sharedInstance != null){
			sharedInstance.loadDefaults(fileName);
            sharedInstance.loadOverrideSettings();
			bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
		} else {
			bfgLog.debug(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\nbfgSettings shared instance is currently null, unable to load default file.");
		}
	}
	
	public static void write(){
		bfgSettings sharedInstance = getSharedInstance();
		if(sharedInstance != null){
			sharedInstance.saveToFile();
		}
	}

	/**
	 * A null object removes the key, so the main table never holds a mapping to null; a null key
	 * makes Hashtable.put throw NullPointerException.
	 */
	public static void set(String key, Object object){
		bfgSettings sharedInstance = getSharedInstance();
		if(sharedInstance != null){
			if(object != null){
				sharedInstance.mSettings.put(key, object);
			}else{
				sharedInstance.mSettings.remove(key);
			}

			// send notification of change.
			Hashtable<String, Object> params = new Hashtable<String, Object>();
			params.put("key", key);
			if(object != null){
				params.put("value", object);
			}
			NSNotification notification = NSNotification.notificationWithName(NOTIFICATION_BFGSETTING_CHANGED, params);
			
			NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
			if(notificationCenter != null){
				notificationCenter.postNotification(notification, 0); 
			}
		}
	}
	
	/**
	 * The override table wins whenever it has a non-null value; the result is null when the key is
	 * in neither table.
	 */
	public static Object get(String key){
		bfgSettings sharedInstance = getSharedInstance();
		Object returnValue = null;
		if(sharedInstance != null){
            if(sharedInstance.mOverrideSettings.get(key) != null) {
                returnValue = sharedInstance.mOverrideSettings.get(key);
            } else {
                returnValue = sharedInstance.mSettings.get(key);
            }
		}
		return returnValue;
	}

	/**
	 * The default replaces only a null result; a stored value of any type is returned as is.
	 */
	public static Object get(String key, Object defaultObject){
		bfgSettings sharedInstance = getSharedInstance();
		Object returnValue = null;
		if(sharedInstance != null){
            //  Give preference to override settings
            if(sharedInstance.mOverrideSettings.get(key) != null) {
                returnValue = sharedInstance.mOverrideSettings.get(key);
            } else {
                returnValue = sharedInstance.mSettings.get(key);
            }
		}
		if(returnValue == null){
			returnValue = defaultObject;
		}
		return returnValue;
	}

	/**
	 * A String is parsed with Integer.valueOf, so "42" gives 42, but "4.2" or "abc" throws
	 * NumberFormatException instead of returning the default. A Number is truncated, so 3.9 gives
	 * 3, and any other type, such as a Boolean, gives defaultValue.
	 */
	public static int getInteger(String key, int defaultValue){
		Object object = get(key);
		int returnValue = defaultValue;
		if(object instanceof String){
			returnValue = Integer.valueOf((String)object);
		}else if(object instanceof Number){
			returnValue = ((Number)object).intValue();
		}
		return returnValue;
	}

	/**
	 * Same conversion as getInteger with long: "12" gives 12, 7.8 gives 7, and an unparseable
	 * string throws NumberFormatException.
	 */
	public static long getLong(String key, long defaultValue){
        Object object = get(key);
		long returnValue = defaultValue;
		if(object instanceof String){
			returnValue = Long.valueOf((String)object);
		}else if(object instanceof Number){
			returnValue = ((Number)object).longValue();
		}
		return returnValue;
	}

	/**
	 * Any non-null value is turned into text with toString, so the number 5 gives "5" and a Vector
	 * gives its printed form.
	 */
	public static String getString(String key, String defaultValue){
        Object obj = get(key);
        String val = null;
        if(obj != null){
            val = obj.toString();
        }
        return (val == null) ? defaultValue : val;
	}

    /**
     * Reads sSharedInstance directly instead of calling getSharedInstance, so before
     * initialization it returns defaultValue without creating the instance; the conversion itself
     * is left to bfgUtils.readBooleanFromDictionary.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        bfgSettings sharedInstance = sSharedInstance;
        boolean returnValue = defaultValue;

        if(sharedInstance != null){
            if(sharedInstance.mOverrideSettings.get(key) != null) {
                returnValue = bfgUtils.readBooleanFromDictionary(sharedInstance.mOverrideSettings, key, defaultValue);
            } else {
                returnValue = bfgUtils.readBooleanFromDictionary(sharedInstance.mSettings, key, defaultValue);
            }
        }

        return returnValue;
    }

	/**
	 * "1.5" gives 1.5 and the integer 3 gives 3.0; an unparseable string throws
	 * NumberFormatException.
	 */
	public static double getDouble(String key, double defaultValue){
		Object obj = get(key);
		double returnValue = defaultValue;

		if(obj instanceof String){
			returnValue = Double.valueOf((String)obj);
		} else if(obj instanceof Number){
			returnValue = ((Number)obj).doubleValue();
		}
		return returnValue;
	}

	@SuppressWarnings("unchecked")
	public static Vector<String> getStringVector(String key, Vector<String> defaultVector){
		Object value = get(key);
		Vector<String> returnValue = defaultVector;
		if(value instanceof Vector<?>){
			returnValue = (Vector<String>)value;
		}
		return returnValue;
	}

	@SuppressWarnings("unchecked")
	public static Vector<Hashtable<String, Object>> getDictionaryArray(String key, Vector<Hashtable<String, Object>> defaultVector){
		Object value = get(key);
		Vector<Hashtable<String, Object>> returnValue = defaultVector;
		if(value instanceof Vector<?>){
			returnValue = (Vector<Hashtable<String, Object>>)value;
			if(!(returnValue.size() > 0 && returnValue.elementAt(0) instanceof Hashtable<?,?>)){
				returnValue = defaultVector;
			}
		}
		return returnValue;
	}

    /**
     * Walks the object recursively: nested objects become Hashtables and arrays become Vectors,
     * and every other value, JSONObject.NULL included, is stored as is. When dict is given, the
     * entries are merged into it, overwriting equal keys. An exception stops the walk, and the
     * partly filled dict is still returned.
     */
    private static Hashtable<String, Object> parseJSONObject(JSONObject jsonObject, Hashtable<String, Object> dict){
        if(dict == null){
            dict = new Hashtable<String, Object>();
        }

        try {
            @SuppressWarnings("unchecked")
            Iterator<String> iter = jsonObject.keys();
            while(iter.hasNext()){
                Object keyObject = iter.next();
                if(keyObject instanceof String){
                    String key = (String) keyObject;
                    Object value = jsonObject.get(key);
                    if(value instanceof JSONArray){
                        JSONArray array = (JSONArray) value;

                        int length = array.length();
                        Vector<Object> vector = new Vector<Object>();
                        // The first element picks how the array is converted, so an empty array,
                        // or one that starts with a number, boolean or nested array, is stored as
                        // an empty Vector.
                        if(length > 0){
                            Object firstValue = array.get(0);
                            if(firstValue instanceof String){
                                for(int i = 0; i < length; i++){
                                    vector.add( array.get(i).toString() );
                                }
                            } else if(firstValue instanceof JSONObject){
                                // Each later element is cast to JSONObject. A non-object element
                                // throws, the catch below ends the whole walk, and this key is
                                // left out.
                                for(int i = 0; i < length; i++){
                                    vector.add( parseJSONObject( (JSONObject) array.get(i), null ) );
                                }
                            }
                        }
                        dict.put(key, vector);
                    } else if(value instanceof JSONObject){
                        Hashtable<String, Object> trueValue = parseJSONObject((JSONObject)value, null);
                        if(trueValue != null && trueValue instanceof Hashtable<?,?>){
                            dict.put(key, trueValue);
                        }
                    } else {
                        dict.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            bfgLog.debug(TAG, "parseJSONObject: Exception encountered parsing JSON object", e);
        }

        return dict;
    }

    /**
     * Tries the text as an object first. If that fails, a top-level array is wrapped under
     * "unnamed-array", so ["a","b"] becomes {"unnamed-array": ["a","b"]}. When contents is null or
     * both parses fail, dictionary is returned as passed, which may be null.
     */
    public static Hashtable<String, Object> readFromJSON(String contents, Hashtable<String, Object> dictionary){
        if(contents != null){
            try {
                dictionary = parseJSONObject( new JSONObject(contents), dictionary);
                return dictionary;
            } catch (Exception e) {
                bfgLog.debug(TAG, "Failed to read JSON string as object, trying array");
            }

            try {
                JSONArray array = new JSONArray(contents);
                JSONObject dictionaryJSON = new JSONObject();
                dictionaryJSON.put("unnamed-array", array);
                dictionary = parseJSONObject(dictionaryJSON, dictionary);
            } catch (Exception e2) {
                bfgLog.debug(TAG, "Failed to read JSON string as array", e2);
            }
        }

        return dictionary;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject writeJSONObject(Hashtable<String, Object> dict){
        JSONObject object = new JSONObject();

        try {
            Set<String> keys = dict.keySet();
            
            for(String key : keys){
                Object value = dict.get(key);
                if(value instanceof Hashtable){
                    object.put(key, writeJSONObject((Hashtable<String, Object>)value));
                }else if(value instanceof Vector){
                    if(((Vector<?>)value).size() > 0){
                        Object firstVal = ((Vector<?>)value).elementAt(0);
                        if(firstVal instanceof String){
                            Vector<String> stringVector = (Vector<String>)value;
                            JSONArray array = new JSONArray();
                            for(int i = 0; i < stringVector.size(); i++){
                                array.put(stringVector.elementAt(i));
                            }
                            object.put(key, array);
                        }else if(firstVal instanceof Hashtable){
                            Vector<Hashtable<String, Object>> objectVector = (Vector<Hashtable<String, Object>>)value;
                            JSONArray array = new JSONArray();
                            for(int i = 0; i < objectVector.size(); i++){
                                array.put(writeJSONObject(objectVector.elementAt(i)));
                            }
                            object.put(key, array);
                        }
                    }else{
                        object.put(key, new JSONArray());
                    }
                }else{
                    object.put(key, value);
                }
            }
        } catch (Exception e) {
            bfgLog.debug(TAG, "writeJSONObject: failed to convert Hashtable to JSONObject", e);
        }

        return object;
    }

    public static String writeToJSON(Hashtable<String, Object> dictionary){
        JSONObject jsonObject = writeJSONObject(dictionary);
        return jsonObject.toString();
    }
	
	/**
	 * Its name matches the string passed to addObserver in initialize; the notification itself is
	 * ignored.
	 */
	public void notificationResignation(NSNotification notification){
		write(); // persist settings to disk
	}
	
	// fills in missing settings from a default settings resource
	public void loadDefaults(String defaultSettingsFile){
		Hashtable<String, Object> defaults = bfgUtils.getJSONObjectFromRes(defaultSettingsFile);

		if (defaults == null) {
			defaults = bfgUtils.getJSONObjectFromRes("bfg_default_settings");
			if (defaults != null) {
				bfgLog.e(TAG, String.format("WARNING: Using deprecated %s file.", "bfg_default_settings"));
			} else {
				bfgLog.e(TAG, "WARNING: No first launch settings!");
			}
		} else {
			bfgLog.debug(TAG, String.format("Creating first launch values in settings with: %s", defaults));
		}

		if (defaults != null) {
			if (mSettings == null) {
				mSettings = defaults;
			} else {
				Set<String> keys = defaults.keySet();
				for(String key: keys) {
					Object value = defaults.get(key);

					// Defaults fill only keys that are missing, except for a file named
					// "bfg_upgrade_settings" (any case), where every key is overwritten. With
					// timeout 30 on disk and 60 in the defaults, a normal file keeps 30 and the
					// upgrade file sets 60.
					if ((mSettings.get(key) == null) || defaultSettingsFile.equalsIgnoreCase("bfg_upgrade_settings")) {
						mSettings.put(key, value);
					}
				}
			}
		}
	}

    /**
     * A missing resource clears the table, so overrides from an earlier load are dropped;
     * overrides are never persisted.
     */
    private void loadOverrideSettings() {
        Hashtable<String, Object> overrides = bfgUtils.getJSONObjectFromRes("bfg_override_settings");
        if (overrides != null) {
            mOverrideSettings = overrides;
        } else {
            mOverrideSettings.clear();
        }
    }

    /**
     * Always runs before any defaults are merged, so values from disk are never overwritten by an
     * ordinary defaults file.
     */
    private void loadFromDisk() {
        if(mContext == null){
            mContext = bfgManager.getWorkingContext();
        }

        mSettings = bfgUtils.readFromDisk(mContext, BFGLIB_PREFERENCES, mSettings);
    }
	
	/**
	 * Writes only mSettings, with the context from bfgManager.getWorkingContext() rather than
	 * mContext.
	 */
	public void saveToFile() {
        bfgUtils.writeToFile( bfgManager.getWorkingContext(), BFGLIB_PREFERENCES, mSettings);
	}
}
