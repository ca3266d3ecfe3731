/*
 * Picks a stable device ID, keeps it in the app's private preferences, and mirrors it to a
 * properties file on external storage outside the app's private data. init must run before
 * getDeviceId returns anything; it chooses the ID and then compares it with the shared file. When
 * the shared file holds a different ID, that ID is exposed as the old ID until
 * completeDeviceIdUpgrade overwrites the file with the current one.
 */
package co.midalor.sdk.internal;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import co.midalor.util.logger.RaveLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Properties;

public class RaveDeviceIDManager {

	// Constants
	private static final String SHARED_PREFS_KEY = "co.midalor.sdk.openudid";
	private static final String PROP_KEY_DEVICE_ID = "device_id";
	private static final String FILENAME = "sdk.shared_device_id";
	/**
	 * IDs taken from ANDROID_ID or from the shared file that are longer than this are cut to their
	 * first 32 characters.
	 */
	private static final int DEVICE_ID_TRUNCATE_LENGTH = 32;
	private static final int DEVICE_ID_MAX_LENGTH = 36;
	
	private String deviceId;
	private String oldDeviceId; // non null if the shared file holds an ID different from the current one.
	private Context context;
	/**
	 * Set by readIDGlobal: true when the last read had storage permission. getOldDeviceId uses it
	 * to rerun init once permission appears.
	 */
	private boolean hadExtStoragePermission;

	public RaveDeviceIDManager(Context context) {
		this.context = context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void init() {
		// The device id is taken from the first source that yields one:
		// 1. The app's private preferences.
		// 2. ANDROID_ID.
		// 3. The shared file on external storage.
		// 4. A newly generated ID.
		String newDeviceID = readIDFromPrivateCache(context);
		// A value found in the private preferences is used as stored, with no truncation, and
		// skips all later sources.
		if (newDeviceID == null) {
			newDeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// An empty ANDROID_ID is treated as absent so that the later sources are tried.
			if (TextUtils.isEmpty(newDeviceID)) {
				newDeviceID = null;
			}
			if (!TextUtils.isEmpty(newDeviceID) ) { // record it if we got something reasonable
				RaveLog.d(TAG, "ID loaded from ANDROID_ID");
				// For example, a 40-character value keeps only its first 32 characters.
				if (newDeviceID.length() > DEVICE_ID_TRUNCATE_LENGTH) {
					newDeviceID = newDeviceID.substring(0, DEVICE_ID_TRUNCATE_LENGTH);
				}

				writeIDToPrivateCache(context, newDeviceID);
			}
		}

		if (newDeviceID == null) {
			newDeviceID = readIDGlobal();
			if (newDeviceID != null) {
				RaveLog.d(TAG, "ID loaded from global storage");
				writeIDToPrivateCache(context, newDeviceID);
			}
		}

		if (newDeviceID == null) {
			newDeviceID = generateNewID();
			RaveLog.d(TAG, "Generated new ID");
			writeIDToPrivateCache(context, newDeviceID);
		}
		
		// At this point we have a UDID that is sufficient for sending to the Rave Backend. 
		
		this.oldDeviceId = readIDGlobal();
		// No shared file, or no permission to read it, means the chosen ID is written there;
		// writeIDGlobal itself returns early without permission.
		if(this.oldDeviceId == null) {
			writeIDGlobal(newDeviceID);
		}
		else if(oldDeviceId.equals(newDeviceID)) {
			oldDeviceId = null;
		}
		
		this.deviceId = newDeviceID;
	}
	
	public String getDeviceId() {
		return this.deviceId;
	}
	
	public String getOldDeviceId() {
		// Reruns init when readIDGlobal last found no permission but it is now granted. init
		// reuses the ID from the private preferences, so only the shared-file comparison changes.
		if(!this.hadExtStoragePermission && RavePermissionManager.checkPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			this.init();
		}
		return this.oldDeviceId;
	}
	
	public void completeDeviceIdUpgrade() {
		this.writeIDGlobal(this.deviceId);
		this.oldDeviceId = null;
	}
	
    private static String readIDFromPrivateCache(Context context) {
        // get the private preferences place holder
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_KEY, 0);

        // pull out UDID if present
        return prefs.getString(PROP_KEY_DEVICE_ID, null);
    }

    private static void writeIDToPrivateCache(Context context, String deviceId) {
        // get the private preferences place holder
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_KEY, 0);
    	// commit writes synchronously, so the ID is stored before init continues.
    	prefs.edit().putString(PROP_KEY_DEVICE_ID, deviceId).commit();
    }

    private static String generateNewID() {
        // 64 random bits printed as hex: at most 16 characters, and fewer when leading digits are
        // zero.
        return new BigInteger(64, new SecureRandom()).toString(16);
    }

    private void writeIDGlobal(String deviceId) {
    	// see if we can get at the shared file
    	if(!RavePermissionManager.checkPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    		RaveLog.d(TAG, "No permission to write external storage");
    		return;
    	}
        // if the "shared" folder doesn't exist try to create it          
        File sharedFolder = new File(Environment.getExternalStorageDirectory() + "/.midalor");
        if (!sharedFolder.exists() && !sharedFolder.mkdirs()) {
        	RaveLog.e(TAG, "Unable to create shared data dir " + sharedFolder.getPath() + "!");
        	return;
        }
        
        
        File fileWithIdInThis = new File(sharedFolder, FILENAME);
        
		if(!fileWithIdInThis.getParentFile().canWrite()) {
			RaveLog.e(TAG, "Unable to write to " + fileWithIdInThis.getPath());
			return;
		}

		Properties properties = new Properties();
		properties.put(PROP_KEY_DEVICE_ID, deviceId);
		FileOutputStream output;
		try {
			output = new FileOutputStream(fileWithIdInThis);
			properties.store(output, "Rave Social 3.4.3");
			output.close();
		} catch (Exception e) {
			// Any failure is only logged; callers do not learn whether the file was written.
			RaveLog.e(TAG, "Error saving shared device id", e);
		}

    }

    private String readIDGlobal() {
    	if(!RavePermissionManager.checkPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    		RaveLog.d(TAG, "No permission to read external storage");
    		this.hadExtStoragePermission = false;
    		return null;
    	}
    	this.hadExtStoragePermission = true;
     	File sharedFile = new File(Environment.getExternalStorageDirectory() + "/.midalor/" + FILENAME);
     	if(!sharedFile.exists() || !sharedFile.canRead()) {
     		return null;
     	}
     	
		try {
            FileInputStream file = new FileInputStream(sharedFile);
            Properties properties = new Properties();
            properties.load(file);
            file.close();
            String newId = properties.getProperty(PROP_KEY_DEVICE_ID);
            if (newId != null) {
            	// An empty value counts as no ID; longer values are cut to 32 characters, as for
            	// ANDROID_ID.
            	if(newId.length() == 0) {
            		newId = null;
            	}
				else if (newId.length() > DEVICE_ID_TRUNCATE_LENGTH) {
					newId = newId.substring(0, DEVICE_ID_TRUNCATE_LENGTH);
				}
            }
            return newId;
		} catch (Exception e) {
			// A missing, unreadable or malformed file yields null, just as when there is no file.
			RaveLog.e(TAG, "Error reading shared device id", e);
			return null;
		}
    }
    
    private static final String TAG = "RaveDeviceIDManager";
}
