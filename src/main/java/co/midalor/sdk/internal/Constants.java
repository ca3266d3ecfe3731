/*
 * Holds SDK-wide constant values and resolves the skin directory path once per process. The
 * constants cover preference keys, plugin class names, config resource identifiers and skin
 * download defaults. The skin path starts from the app's files directory or a given directory, and
 * a subdirectory is chosen by whether a scene server host is configured. The result is cached in a
 * static field, so only the first call's arguments and settings decide the path for every later
 * call.
 */
package co.midalor.sdk.internal;

import android.content.Context;
import android.net.Uri;

import co.midalor.sdk.RaveSettings;

public class Constants {

	private static final String TAG = Constants.class.getSimpleName();
	
	public static final String VERSION = "3.4.3";
	public static final boolean VERBOSE_LOGGING = false;
	public static final String SHARED_DATA_DIRECTORY = ".midalor";
	public static final String CORE_PROTOCOL_VERSION = "v5";

	public static final String LAST_USED_EMAIL_PREFERENCES_KEY = "LastUsedEmail";
	public static final String IS_CONTACTS_CONNECTED_PREFERENCES_KEY = "IsContactsConnected";

	public static final String INTERNAL_DEFAULT_PLUGIN_FACEBOOK_CLASS = "co.midalor.sdk.internal.plugin.RaveFacebookConnectPlugin";
	public static final String INTERNAL_DEFAULT_PLUGIN_PHONEBOOK_CLASS = "co.midalor.sdk.internal.plugin.RavePhonebookConnectPlugin";
	public static final String INTERNAL_DEFAULT_PLUGIN_GOOGLEPLUS_CLASS = "co.midalor.sdk.internal.plugin.RaveGplusConnectPlugin";
	public static final String INTERNAL_DEFAULT_PLUGIN_TWITTER_CLASS = "co.midalor.sdk.internal.plugin.RaveTwitterConnectPlugin";
	
	@Deprecated
	public static final String SOCIAL_PROVIDER_PHONEBOOK = "Phonebook";
	@Deprecated
	public static final String SOCIAL_PROVIDER_FACEBOOK = "Facebook";
	@Deprecated
	public static final String SOCIAL_PROVIDER_TWITTER = "Twitter";
	@Deprecated
	public static final String SOCIAL_PROVIDER_GPLUS = "Google+";

	/**
	 * Name and type pair that together identify the raw config resource.
	 */
	public static final String CONFIG_RAW_FILE_NAME = "config";
	public static final String CONFIG_RAW_FILE_TYPE = "raw";

	public static final String SETTINGS_CACHE_PREFERENCES_KEY = "settings_cache";
	
	// Skin
	public static final String SKIN_DEFAULT_DIRECTORY = "gg_skin_default";
	public static final String SKIN_SCENE_SERVER = "scene_server_skin";
	public static final String SKIN_PREFERENCES_FILE_NAME = "skin_preferences";
	public static final String SKIN_DOWNLOAD_DEFAULT_CACHE_DIRECTORY_PATH = "gg_skin";
	public static final String SKIN_FILE_PATH_BUNDLE_KEY = "gg_skin_file_path_bundle_key";
	public static final String SKIN_DOWNLOAD_OVER_MOBILE_PREFERENCES_KEY = "download_skin_over_mobile_preferences_key";
	/**
	 * With these three defaults, skin downloads run over Wi-Fi only and never over mobile data or
	 * roaming.
	 */
	public static final boolean SKIN_DOWNLOAD_OVER_MOBILE_DEFAULT_VALUE = false;
	public static final String SKIN_DOWNLOAD_OVER_WIFI_PREFERENCES_KEY = "download_skin_over_wifi_preferences_key";
	public static final boolean SKIN_DOWNLOAD_OVER_WIFI_DEFAULT_VALUE = true;
	public static final String SKIN_DOWNLOAD_OVER_ROAMING_PREFERENCES_KEY = "download_skin_over_roaming_preferences_key";
	public static final boolean SKIN_DOWNLOAD_OVER_ROAMING_DEFAULT_VALUE = false;
	public static final String SKIN_DOWNLOAD_COMPLETE_BROADCAST_ACTION = "co.midalor.sdk.net.action.DOWNLOAD_COMPLETE";
	public static final String SKIN_DOWNLOAD_MIME_TYPE = "gg/skin/mime/type";
	
	/**
	 * Process-wide cache, set on the first call that reaches the end of
	 * getSkinDefaultDirectoryPath and never cleared.
	 */
	private static String skinPath;
	/**
	 * Passes null so the app's internal files directory becomes the base.
	 */
	public static String getSkinDefaultDirectoryPath(Context context) {
		return getSkinDefaultDirectoryPath(context, null);
	}

	/**
	 * Once skinPath is set, both arguments are ignored. Before that, context must be non-null
	 * whenever defaultDirectory is null.
	 */
	public static String getSkinDefaultDirectoryPath(Context context, String defaultDirectory) {
		if (skinPath != null) {
			return skinPath;
		}
		if (defaultDirectory == null) {
			defaultDirectory = context.getFilesDir().getAbsolutePath();
		}
		Uri skinUri = null;
		// Example: with base "/data/data/app/files", a configured scene server host gives
		// "/data/data/app/files/scene_server_skin", otherwise
		// "/data/data/app/files/gg_skin_default".
		if (RaveSettings.get(RaveSettings.General.SceneServerHost) != null) {
			skinUri = Uri.parse(defaultDirectory).buildUpon().appendPath(SKIN_SCENE_SERVER).build();
		} else {
			skinUri = Uri.parse(defaultDirectory).buildUpon().appendPath(SKIN_DEFAULT_DIRECTORY).build();
		}

		if (skinUri != null) {

			// getPath keeps only the path part of the built Uri, so the cached value is a plain
			// file-system path.
			skinPath = skinUri.getPath();

		}

		return skinPath;
	}

}
