package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * gutterPercent is a boxed Float, so a missing key stays null instead of becoming 0.
 */
@SuppressWarnings("unused")
public class bfgInterstitialClientPropertiesParam {
    /**
     * The screen margin kept free around the overlay, in percent.
     */
    @Expose
    @SerializedName("gutterPercent")
    public Float gutterPercent;
}
