package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Hashtable;

/**
 * Custom, bfg custom and generic error events: a name and the caller's data.
 */
public class bfgCustomEventParams extends bfgStandardParams
{
    @Expose
    @SerializedName("eventName")
    public String eventName;
    /**
     * A Hashtable: putting a null key or value throws NullPointerException.
     */
    @Expose
    @SerializedName("eventData")
    public Hashtable<String, Object> eventData;
}
