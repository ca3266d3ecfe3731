package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A rectangle from (x1, y1) to (x2, y2) in image pixels.
 */
@SuppressWarnings("unused")
public class bfgInterstitialHitboxParam {
    /**
     * Primitive floats: Gson leaves a missing coordinate at 0, and nothing here checks that x1 <
     * x2 or y1 < y2.
     */
    @Expose
    @SerializedName("x1")
    public float x1;
    @Expose
    @SerializedName("y1")
    public float y1;
    @Expose
    @SerializedName("x2")
    public float x2;
    @Expose
    @SerializedName("y2")
    public float y2;
}
