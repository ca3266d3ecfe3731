/*
 * A Gson data holder for the session start message, each field written under its Java name.
 * sessionStartTimestamp, retentionDay, online and wifiConnection are primitives, so Gson always
 * writes them, as 0 when never set.
 */
package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Session start event; the channel fields are set only for sessions started from a BF push.
 */
public class bfgSessionStartParams extends bfgStandardParams
{
    @Expose
    @SerializedName("sessionStartedType")
    public String sessionStartedType;
    @Expose
    @SerializedName("sessionStartTime")
    public String sessionStartTime;
    @Expose
    @SerializedName("sessionStartTimestamp")
    public long sessionStartTimestamp;
    @Expose
    @SerializedName("retentionDay")
    public int retentionDay;
    @Expose
    @SerializedName("channelSource")
    public String channelSource;
    @Expose
    @SerializedName("channelSourceId")
    public String channelSourceId;
    @Expose
    @SerializedName("online")
    public int online;
    @Expose
    @SerializedName("wifiConnection")
    public int wifiConnection;
}
