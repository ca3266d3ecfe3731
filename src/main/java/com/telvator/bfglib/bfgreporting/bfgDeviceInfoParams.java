/*
 * Collects device and account identifiers once, in the constructor, and serializes them to JSON
 * for request parameters. The constructor takes one advertising ID from bfgUtils, the raveId and
 * hmid from bfgRaveInternal, and a SHA-1 hex digest of the unique identifier. toJsonString then
 * applies bfgDeviceInfoExclusionStrat together with an inline strategy that drops hmid, so hmid is
 * collected but never appears in the JSON.
 */
package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.security.NoSuchAlgorithmException;

/**
 * Provides device information to send in request params
 *  @exclude
 */
public class bfgDeviceInfoParams
{
    private static final String TAG = "bfgDeviceInfoParams";

    @Expose
    @SerializedName("volatileRaveId")
    public String volatileRaveId;

    @Expose
    @SerializedName("googleAdvertisingId")
    public String googleAdvertisingId;

    @Expose
    @SerializedName("googleAdvertisingEnabled")
    public int googleAdvertisingEnabled;

    @Expose
    @SerializedName("amazonAdvertisingId")
    public String amazonAdvertisingId;

    @Expose
    @SerializedName("amazonAdvertisingEnabled")
    public int amazonAdvertisingEnabled;

    @Expose
    @SerializedName("raveId")
    public String raveId;

    @Expose
    @SerializedName("bfgudid")
    public String bfgudid;

    @Expose
    @SerializedName("hmid")
    public String hmid;

    @Expose
    @SerializedName("androidId")
    public String androidId;

    public bfgDeviceInfoParams()
    {
        // At most one ID pair is filled: a non-null google ID wins, leaving the amazon fields null
        // and 0. If neither ID exists, both pairs keep their defaults and only an error is logged.
        // A non-null but empty ID is still copied here, then removed by the exclusion strategy.
        if(bfgUtils.googleAid() != null)
        {
            googleAdvertisingId = bfgUtils.googleAid();
            googleAdvertisingEnabled = bfgUtils.googleLimitAdTracking();
        }
        else if(bfgUtils.amazonAid() != null)
        {
            amazonAdvertisingId = bfgUtils.amazonAid();
            amazonAdvertisingEnabled = bfgUtils.amazonLimitAdTracking();
        }
        else
        {
            bfgLog.e("bfgManager", "No Advertising Ids available for device info parameters");
        }

        raveId = bfgRaveInternal.sharedInstance().raveId();
        bfgudid = bfgUtils.bfgUDID();

        // A null or empty raveId is replaced by the fixed literal below, so the serialized raveId
        // is never empty.
        if (TextUtils.isEmpty(raveId))
        {
            raveId = "00000000000000000000000000000000";
        }

        hmid = bfgRaveInternal.sharedInstance().hmid();

        try
        {
            // If SHA-1 is unavailable, androidId stays null and Gson omits it, because
            // serializeNulls is not enabled on the builder.
            androidId =  bfgUtils.sha1StringAsHex(bfgUtils.getUniqueIdentifier());
        }
        catch (NoSuchAlgorithmException no_algo)
        {
            bfgLog.e(TAG, "No such algorithm exception SHA1 encoding unique identifier.");
            no_algo.printStackTrace();
        }
    }

    public String toJsonString()
    {
        // Both strategies are consulted for each field, and a field is left out if either returns
        // true.
        Gson gson = new GsonBuilder()
                .setExclusionStrategies(new bfgDeviceInfoExclusionStrat(), new ExclusionStrategy()
                {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f)
                    {
                        // The name match ignores case and applies to any class serialized through
                        // this Gson instance.
                        if(f.getName().equalsIgnoreCase("hmid"))
                        {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz)
                    {
                        return false;
                    }
                }).create();
        return gson.toJson(this);
    }
}
