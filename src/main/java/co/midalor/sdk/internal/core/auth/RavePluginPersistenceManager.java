/*
 * Persists login tokens and per-plugin key/value data in two private SharedPreferences files of
 * the held Context. Tokens live in memory as a map of group name to token key to token.
 * loadCachedTokens fills that map from the tokens file once a Context is available, and each
 * cacheToken writes through to the file. Each group is stored as one entry listing its token keys
 * joined by commas, plus one entry per token key. Plugin data skips the memory layer and reads or
 * writes the data file directly under keys of the form pluginName:key. Every preference access
 * needs a non-null Context, so if the constructor got null, setContext must come first.
 */
package co.midalor.sdk.internal.core.auth;

import android.content.Context;
import android.content.SharedPreferences;

import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class RavePluginPersistenceManager {

	private static final String TAG = "RavePluginPersistenceManager";
	private static final String SHARED_PREFERENCES_TOKENS = "RaveLoginManager.Tokens";
	private static final String SHARED_PREFERENCES_PLUGIN_DATA = "RavePlugin.Data";

	private static final String SHARED_PREF_KEY_TOKEN_CACHE = "co.midalor.sdk.tokencache";

	private Context context;
	/**
	 * In-memory view of the tokens file, group name to (token key to token); getCachedToken reads
	 * only this map, never the preferences.
	 */
	private Map<String, Map<String, String>> tokenGroups;

	public RavePluginPersistenceManager(Context context) {
		this.context = context;
		this.tokenGroups = new HashMap<String, Map<String, String>>();
		// With a null Context nothing can be read yet; a later setContext performs the load
		// instead.
		if (context != null) {
			loadCachedTokens();
		}
	}

	/**
	 * Switches to a different context. Cached tokens are only loaded if no context was set before.
	 */
	public void setContext(Context context) {
		// Loads only when no Context was held before; swapping one Context for another keeps the
		// in-memory groups as they are.
		if (this.context == null) {
			this.context = context;
			this.loadCachedTokens();
		} else {
			this.context = context;
		}
	}

	private SharedPreferences getTokenSharedPrefs() {
		return this.context.getSharedPreferences(SHARED_PREFERENCES_TOKENS, Context.MODE_PRIVATE);
	}

	/**
	 * Copies only the outer map: each group's inner map is the same object as the live one, so
	 * later cacheToken calls into an existing group also appear in the backup.
	 */
	public Map<String, Map<String, String>> getTokenGroupsBackup() {
		return new HashMap<String, Map<String, String>>(this.tokenGroups);
	}

	/**
	 * Copies a token from its flat entry into groupName only while that group has no in-memory
	 * map; once cacheToken has created the group, a later call for another key of the same group
	 * is skipped.
	 */
	public void migrateFromV2(String groupName, String keyName) {
		SharedPreferences prefs = getTokenSharedPrefs();
		String token = prefs.getString(SHARED_PREF_KEY_TOKEN_CACHE + "." + keyName, null);
		if (tokenGroups.get(groupName) == null && token != null) {
			RaveLog.d(TAG,"Migrating token cache for " + keyName);
			cacheToken(groupName, keyName, token);
		}
	}

	/**
	 * Replaces only the in-memory groups; the tokens file is not touched.
	 */
	public void restoreTokenGroupsFromBackup(Map<String, Map<String, String>> backup) {
		this.tokenGroups.clear();
		this.tokenGroups.putAll(backup);
	}

	public void clear() {
		this.getTokenSharedPrefs().edit().clear().commit();
		this.tokenGroups.clear();
	}

	/*
	 * This method will clear all tokens except those of the specified group.
	 */
	public void clearExcept(String groupName) {
		// The order matters: wipe the file, rewrite the kept group from memory, then rebuild
		// memory from the file, so memory ends up holding only that group, or nothing if it had no
		// map.
		this.getTokenSharedPrefs().edit().clear().commit();
		cacheTokenGroup(groupName, this.tokenGroups.get(groupName));
		tokenGroups.clear();
		loadCachedTokens();
	}

	protected void loadCachedTokens() {
		// Get a reference to the map of tokens stored in shared prefs
		SharedPreferences tokenSharedPrefs = getTokenSharedPrefs();
		// Group entries are keyed "co.midalor.sdk.tokencache:<group>"; per-token entries use "."
		// instead of ":" and are skipped by this loop. A loaded group replaces any in-memory group
		// of the same name, and other groups stay.
		Map<String, ?> sharedPrefs = tokenSharedPrefs.getAll();

		// Iterate through each item in the map
		for (String key : sharedPrefs.keySet()) {
			// If this item is a group name, create and populate the map of tokens, and add them to the tokens map
			// referenced by the group name
			if (key.startsWith(SHARED_PREF_KEY_TOKEN_CACHE + ":")) {
				String groupName = key.substring((SHARED_PREF_KEY_TOKEN_CACHE + ":").length());
				Set<String> tokenKeys = getKeysFromString((String) sharedPrefs.get(key));
				Map<String, String> tokens = new HashMap<String, String>();
				for (String tokenKey : tokenKeys) {
					// A key listed for the group but with no token entry is stored with a null
					// value.
					String token = tokenSharedPrefs.getString(SHARED_PREF_KEY_TOKEN_CACHE + "." + tokenKey, null);
					tokens.put(tokenKey, token);
				}
				this.tokenGroups.put(groupName, tokens);
			}
		}
	}

	/**
	 * Joins with commas and no trailing comma, e.g. {a, b} gives "a,b" or "b,a" depending on set
	 * order; an empty set gives an empty string.
	 */
	private String getTokenKeyString(Set<String> keys) {
		StringBuilder stringBuilder = new StringBuilder();
		int i = 0;
		for (String key : keys) {
			stringBuilder.append(key);
			i++;
			if (i < keys.size()) {
				stringBuilder.append(",");
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * StringTokenizer drops empty pieces, so "" yields an empty set and "a,,b" yields {a, b};
	 * duplicates collapse into one.
	 */
	private Set<String> getKeysFromString(String keys) {
		StringTokenizer tokenizer = new StringTokenizer(keys, ",");
		Set<String> keySet = new HashSet<String>();
		while (tokenizer.hasMoreTokens()) {
			String key = tokenizer.nextToken();
			keySet.add(key);
		}

		return keySet;
	}

	public void cacheToken(String groupName, String key, String token) {
		RaveLog.d(TAG,"Caching " + groupName + " token " + key);

		// Get the map of tokens for this group; if the map does not exist, create it and add it
		Map<String, String> tokens = tokenGroups.get(groupName);
		if (tokens == null) {
			tokens = new HashMap<String, String>();
			tokenGroups.put(groupName, tokens);
		}

		// Add the token to the map, then get a set of the key names
		tokens.put(key, token);
		// The whole key list is rewritten on each call, so it matches the in-memory group. Token
		// entries are named by key alone, not by group, so one key cached in two groups shares a
		// single stored token.
		Set<String> keys = tokens.keySet();

		// Set the token and the map of token keys
		getTokenSharedPrefs().edit().putString(SHARED_PREF_KEY_TOKEN_CACHE + "." + key, token)
				.putString(SHARED_PREF_KEY_TOKEN_CACHE + ":" + groupName, getTokenKeyString(keys)).commit();
	}

	/**
	 * A group with no in-memory map writes nothing.
	 */
	private void cacheTokenGroup(String groupName, Map<String, String> tokens) {
		if (tokens == null) {
			return;
		}

		SharedPreferences.Editor editor = getTokenSharedPrefs().edit();
		for (String key : tokens.keySet()) {
			editor.putString(SHARED_PREF_KEY_TOKEN_CACHE + "." + key, tokens.get(key));
		}

		String keyString = getTokenKeyString(tokens.keySet());
		editor.putString(SHARED_PREF_KEY_TOKEN_CACHE + ":" + groupName, keyString);
		editor.commit();
	}

	/**
	 * With a null group, groups are searched in HashMap order and the first group holding the key
	 * wins; null if none does or its value is null.
	 */
	public String getCachedToken(String groupName, String key) {
		if (groupName == null) {
			for (String group : tokenGroups.keySet()) {
				Map<String, String> tokens = tokenGroups.get(group);
				if (tokens.containsKey(key)) {
					return tokens.get(key);
				}
			}

			return null;
		} else {

			Map<String, String> tokens = tokenGroups.get(groupName);
			if (tokens == null) {
				return null;
			}

			return tokens.get(key);
		}
	}

	/**
	 * Every savePluginData overload commits synchronously under pluginName:key; reading a key with
	 * a getter of a different type than it was saved with makes SharedPreferences throw
	 * ClassCastException.
	 */
	public void savePluginData(String pluginName, String key, String value) {
		SharedPreferences prefs = getDataPrefs();
		String itemKey = getPluginKey(pluginName, key);
		prefs.edit().putString(itemKey, value).commit();
	}

	public void savePluginData(String pluginName, String key, int value) {
		SharedPreferences prefs = getDataPrefs();
		String itemKey = getPluginKey(pluginName, key);
		prefs.edit().putInt(itemKey, value).commit();
	}

	public void savePluginData(String pluginName, String key, long value) {
		SharedPreferences prefs = getDataPrefs();
		String itemKey = getPluginKey(pluginName, key);
		prefs.edit().putLong(itemKey, value).commit();
	}

	public void savePluginData(String pluginName, String key, boolean value) {
		SharedPreferences prefs = getDataPrefs();
		String itemKey = getPluginKey(pluginName, key);
		prefs.edit().putBoolean(itemKey, value).commit();
	}

	public void savePluginData(String pluginName, String key, float value) {
		SharedPreferences prefs = getDataPrefs();
		String itemKey = getPluginKey(pluginName, key);
		prefs.edit().putFloat(itemKey, value).commit();
	}

	public String getPluginDataString(String pluginName, String key, String defaultValue) {
		SharedPreferences prefs = getDataPrefs();
		String itemKey = getPluginKey(pluginName, key);
		return prefs.getString(itemKey, defaultValue);
	}

	public int getPluginDataInt(String pluginName, String key, int defaultValue) {
		SharedPreferences prefs = getDataPrefs();
		String itemKey = getPluginKey(pluginName, key);
		return prefs.getInt(itemKey, defaultValue);
	}

	public long getPluginDataLong(String pluginName, String key, long defaultValue) {
		SharedPreferences prefs = getDataPrefs();
		String itemKey = getPluginKey(pluginName, key);
		return prefs.getLong(itemKey, defaultValue);
	}

	public boolean getPluginDataBoolean(String pluginName, String key, boolean defaultValue) {
		SharedPreferences prefs = getDataPrefs();
		String itemKey = getPluginKey(pluginName, key);
		return prefs.getBoolean(itemKey, defaultValue);
	}

	public float getPluginDataFloat(String pluginName, String key, float defaultValue) {
		SharedPreferences prefs = getDataPrefs();
		String itemKey = getPluginKey(pluginName, key);
		return prefs.getFloat(itemKey, defaultValue);
	}

	public void removePluginData(String pluginName, String key) {
		SharedPreferences prefs = getDataPrefs();
		String itemKey = getPluginKey(pluginName, key);
		prefs.edit().remove(itemKey).commit();
	}

	public boolean containsPluginData(String pluginName, String key) {
		SharedPreferences prefs = getDataPrefs();
		String itemKey = getPluginKey(pluginName, key);
		return prefs.contains(itemKey);
	}

	public void clearAllPluginData() {
		SharedPreferences prefs = getDataPrefs();
		prefs.edit().clear().commit();
	}

	/**
	 * Matches on "pluginName:", so plugin "fb" removes "fb:x" but not "fbx:y"; keys are gathered
	 * first and then removed in one commit.
	 */
	public void clearPluginData(String pluginName) {
		SharedPreferences prefs = getDataPrefs();
		Map<String, ?> sharedPrefsMap = prefs.getAll();
		ArrayList<String> keys = new ArrayList<String>();
		String prefix = pluginName + ":";
		for (String key : sharedPrefsMap.keySet()) {
			if (key.startsWith(prefix)) {
				keys.add(key);
			}
		}

		SharedPreferences.Editor editor = prefs.edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}

	private String getPluginKey(String pluginName, String key) {
		return pluginName + ":" + key;
	}

	private SharedPreferences getDataPrefs() {
		return this.context.getSharedPreferences(SHARED_PREFERENCES_PLUGIN_DATA, Context.MODE_PRIVATE);
	}
}
