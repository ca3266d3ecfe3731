/*
 * Tells Gson to leave out advertising-ID fields of bfgDeviceInfoParams whose source ID is empty.
 * Fields of other classes are kept, and no class is skipped as a whole.
 */
package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;

import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
* Provides an exclusion strategy for specified fields for communicating device info
*/
public class bfgDeviceInfoExclusionStrat implements ExclusionStrategy
{
    @Override
    public boolean shouldSkipField(FieldAttributes f)
    {
        // Matching is by substring, so an empty amazonAid() drops both amazonAdvertisingId and
        // amazonAdvertisingEnabled; the "google" check works the same way.
        if(f.getDeclaringClass() == bfgDeviceInfoParams.class)
        {
            if(TextUtils.isEmpty(bfgUtils.amazonAid()) && f.getName().contains("amazon"))
            {
                return true;
            }

            if(TextUtils.isEmpty(bfgUtils.googleAid()) && f.getName().contains("google"))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz)
    {
        return false;
    }
}
