package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The SDK's own session statistics (rating survey and GDN counts), sent as a custom event.
 */
public class bfgSDKReportingParams extends bfgStandardParams
{
    @Expose
    @SerializedName("eventName")
    public String eventName;
    /**
     * Null fields of the data are left out of the body.
     */
    @Expose
    @SerializedName("eventData")
    public bfgPremiumEventData eventData;
}
