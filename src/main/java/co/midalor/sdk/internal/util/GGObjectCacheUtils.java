/*
 * Saves and loads single objects in the app's cache directory with Java serialization, one file
 * per name in the form "<name>.data". Failures are only logged: a missing or unreadable file makes
 * the load return null, and a failed save leaves nothing behind. Saving requires an
 * Externalizable, while loading accepts any Serializable. Android may delete cache files at any
 * time, so callers must be ready for a null result.
 */
package co.midalor.sdk.internal.util;

import android.content.Context;

import co.midalor.util.logger.RaveLog;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Utility for caching serializable objects in the cache directory This is useful for
 * caching configuration objects. It should NOT be used to store objects that
 * contain credentials.
 */
public class GGObjectCacheUtils {
	private static final String TAG = GGObjectCacheUtils.class.getSimpleName();
	public static final String TAG_OBJ_CONFIG = "TAG_CONFIG";
	public static final String TAG_OBJ_INIT_CONFIG = "TAG_INIT_CONFIG";

	private static final String FILE_PATH_PATTERN = "%s.data";

	public static final <E extends Serializable> E getObjectFromCache(final Context context,
			final String filename) {
		// For example, TAG_OBJ_CONFIG maps to "TAG_CONFIG.data" under getCacheDir().
		File objectFile = new File(context.getCacheDir(), String.format(
				FILE_PATH_PATTERN, filename));
		E data = null;
		ObjectInputStream o_stream = null;
		try {
			FileInputStream stream = new FileInputStream(objectFile);
			o_stream = new ObjectInputStream(stream);
			// noinspection unchecked
			data = (E) o_stream.readObject();
		} catch (FileNotFoundException e) {
			RaveLog.d(TAG, "No object cache at " + objectFile.getAbsolutePath());
		} catch (Exception e) {
			RaveLog.e(TAG, null, e);
		} finally {
			// Closing the object stream also closes the FileInputStream it wraps.
			if (o_stream != null) {
				try {
					o_stream.close();
				} catch (IOException e) {
					RaveLog.e(TAG, null, e);
				}
			}
		}
		return data;
	}

	public static final <E extends Externalizable> void saveObjectInCache(final Context context,
			final String filename, E object) {
		File objectFile = new File(context.getCacheDir(), String.format(
				FILE_PATH_PATTERN, filename));
		ObjectOutputStream o_stream = null;
		try {
			// Opening the FileOutputStream cuts any earlier file with this name to zero length, so
			// a save always replaces the old object.
			FileOutputStream stream = new FileOutputStream(objectFile);
			o_stream = new ObjectOutputStream(stream);
			o_stream.writeObject(object);
			o_stream.flush();
		} catch (Exception e) {
			RaveLog.e(TAG, null, e);
		} finally {
			if (o_stream != null) {
				try {
					o_stream.close();
				} catch (IOException e) {
					RaveLog.e(TAG, null, e);
				}
			}
		}

	}
}
