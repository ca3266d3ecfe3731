/*
 * Gson-read holder of one orientation's overlay background image URL, taken from scenario JSON.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class bfgInterstitialImageParam {
    @Expose
    @SerializedName("backgroundImageURL")
    public String backgroundImageURL;
}
