package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Session end event; times are strings in the adjusted clock, timestamps whole seconds and the
 * durations seconds.
 */
public class bfgSessionEndParams extends bfgStandardParams
{
    /**
     * Null strings are left out of the body.
     */
    @Expose
    @SerializedName("sessionEndedType")
    public String sessionEndedType;
    @Expose
    @SerializedName("sessionStartTime")
    public String sessionStartTime;
    /**
     * Primitive longs are always written, as 0 when never set.
     */
    @Expose
    @SerializedName("sessionStartTimestamp")
    public long sessionStartTimestamp;
    @Expose
    @SerializedName("sessionEndTime")
    public String sessionEndTime;
    @Expose
    @SerializedName("sessionEndTimestamp")
    public long sessionEndTimestamp;
    @Expose
    @SerializedName("sessionDuration")
    public long sessionDuration;
    @Expose
    @SerializedName("playTime")
    public long playTime;
}
