package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A value given per store: Google Play and Amazon.
 */
@SuppressWarnings("unused")
public class bfgInterstitialStoreParam {
    /**
     * Either store may be missing, which leaves that field null; nothing validates it.
     */
    @Expose
    @SerializedName("play")
    public String play;
    @Expose
    @SerializedName("amazon")
    public String amazon;
}
