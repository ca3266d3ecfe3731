package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.crashlytics.android.Crashlytics;

/**
 * Class for logging Crashlytics information.
 */
public class bfgCrashlytics
{
    private static final String TAG = "bfgCrashlytics";

    /**
     * Created lazily under the class lock in sharedInstance.
     */
    private static bfgCrashlytics sSharedInstance;

    /**
     * Creates the shared instance.
     */
    public static void initialize()
    {
        // Called only to create the shared instance early; the returned value is not needed.
        bfgCrashlytics.sharedInstance();
    }

    /**
     * Allows access to the shared bfgCrashlytics instance
     * @return the bfgCrashlytics class instance.
     */
    public static synchronized bfgCrashlytics sharedInstance()
    {
        if (sSharedInstance == null)
        {
            sSharedInstance = new bfgCrashlytics();
        }

        return sSharedInstance;
    }

    /**
     * Sets a String value to be associated with a given key.
     * @param key a String key used to retrieve the field
     * @param value a String value associated with key
     */
    public void setString(String key, String value)
    {
        // If the check fails the value is dropped after an error is logged; nothing is thrown to
        // the caller.
        if(canSetCustomKey(key))
        {
            Crashlytics.setString(key, value);
        }
    }

    /**
     * Sets a boolean value to be associated with a given key.
     * @param key a String key used to retrieve the field
     * @param value a boolean value associated with key
     */
    public void setBoolean(String key, boolean value)
    {
        if(canSetCustomKey(key))
        {
            Crashlytics.setBool(key, value);
        }
    }

    /**
     * Sets a float value to be associated with a given key.
     * @param key a String key used to retrieve the field
     * @param value a float value associated with key
     */
    public void setFloat(String key, float value)
    {
        if(canSetCustomKey(key))
        {
            Crashlytics.setFloat(key, value);
        }
    }

    /**
     * Sets an int value to be associated with a given key.
     * @param key a String key used to retrieve the field
     * @param value an int value associated with key
     */
    public void setInt(String key, int value)
    {
        if(canSetCustomKey(key))
        {
            Crashlytics.setInt(key, value);
        }
    }

    /**
     * Sets a double value to be associated with a given key.
     * @param key a String key used to retrieve the field
     * @param value a double value associated with key
     */
    public void setDouble(String key, double value)
    {
        if(canSetCustomKey(key))
        {
            Crashlytics.setDouble(key, value);
        }
    }

    /**
     * This private method checks to see if a custom key value pair can be set with the Crashlytics service.
     * @param key key associated with the value to set
     * @return flag indicating whether or not a custom value can be set with the crashlytics service.
     */
    private boolean canSetCustomKey(String key)
    {
        // A null instance means Crashlytics cannot take keys yet, so every setter skips the call.
        Crashlytics crashlytics = Crashlytics.getInstance();
        if(crashlytics == null)
        {

            bfgLog.e(TAG, "Crashlytics instance is null, cannot set custom key value pair.");
            return false;
        }

        // TextUtils.isEmpty treats both null and "" as missing.
        if(TextUtils.isEmpty(key))
        {
            bfgLog.e(TAG, "Key value required in order to set key value pair.");
            return false;
        }

        return true;
    }

}
