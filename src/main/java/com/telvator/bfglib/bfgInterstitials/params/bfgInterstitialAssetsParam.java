package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The overlay images for landscape (HDL) and portrait (HDP); one of them is enough.
 */
@SuppressWarnings("unused")
public class bfgInterstitialAssetsParam extends bfgParam {
    @Expose
    @SerializedName("HDL")
    public bfgInterstitialImageParam HDL;
    @Expose
    @SerializedName("HDP")
    public bfgInterstitialImageParam HDP;

    @Override
    public boolean conformsToRequirements() {
        // Only presence is checked, so an image whose backgroundImageURL is null still passes.
        return HDL != null || HDP != null;
    }
}
