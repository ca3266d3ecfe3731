/*
 * A Gson data holder with no logic, sent as the eventData of bfgSDKReportingParams. Each field is
 * public, marked @Expose and written under its Java name.
 */
package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Rating and GDN statistics of one session. Fields stay null until their data arrives, so only
 * what was gathered is sent.
 */
public class bfgPremiumEventData
{
    /**
     * The survey answers are boxed Integers, so an unanswered question stays null rather than
     * reading as 0.
     */
    @Expose
    @SerializedName("sdkSurveyQuestion1")
    public Integer sdkSurveyQuestion1;
    @Expose
    @SerializedName("sdkSurveyQuestion2")
    public Integer sdkSurveyQuestion2;
    @Expose
    @SerializedName("sdkSurveyQuestion3")
    public Integer sdkSurveyQuestion3;
    @Expose
    @SerializedName("sdkSurveyText")
    public String sdkSurveyText;
    @Expose
    @SerializedName("ratePromptType")
    public String ratePromptType;
    @Expose
    @SerializedName("gdnDynamicResponseCode")
    public String gdnDynamicResponseCode;
    @Expose
    @SerializedName("gdnStaticResponseCode")
    public String gdnStaticResponseCode;
    /**
     * Counts are boxed like the survey answers, so a count never gathered differs from a count of
     * zero.
     */
    @Expose
    @SerializedName("gdnTabTapCount")
    public Integer gdnTabTapCount;
    @Expose
    @SerializedName("gdnIconTapCount")
    public Integer gdnIconTapCount;
    @Expose
    @SerializedName("gdnFeatureTapCount")
    public Integer gdnFeatureTapCount;
    @Expose
    @SerializedName("gdnStaticShown")
    public Integer gdnStaticShown;
    @Expose
    @SerializedName("gdnDynamicShown")
    public Integer gdnDynamicShown;
    @Expose
    @SerializedName("gdnNotShown")
    public Integer gdnNotShown;
    @Expose
    @SerializedName("gdnNoInternet")
    public Integer gdnNoInternet;
}
