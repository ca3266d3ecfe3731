package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Base of the "data" part of every reporting message; each message carries the device info read
 * when its params are built.
 */
public class bfgStandardParams
{
    /**
     * Set to null, the key is left out, since these Gson settings skip nulls.
     */
    @Expose
    @SerializedName("deviceInfo")
    public bfgDeviceInfoParams deviceInfo = new bfgDeviceInfoParams();
}
