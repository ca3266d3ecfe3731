package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A tappable area of an overlay and the transition it starts; its frame is given per orientation
 * in the pixels of that orientation's image.
 */
@SuppressWarnings("unused")
public class bfgInterstitialHotspotParam extends bfgParam {
    @Expose
    @SerializedName("transitionId")
    public String transitionId;
    @Expose
    @SerializedName("frames")
    public Frames frames;

    public static class Frames {
        @Expose
        @SerializedName("HDL")
        public bfgInterstitialHitboxParam HDL;
        @Expose
        @SerializedName("HDP")
        public bfgInterstitialHitboxParam HDP;
    }

    /**
     * A frame for one orientation is enough; the transition id must be non-empty, and the hitbox
     * coordinates themselves are not checked.
     */
    @Override
    public boolean conformsToRequirements() {
        return transitionId != null &&
                transitionId.length() > 0 &&
                frames != null &&
                (frames.HDL != null || frames.HDP != null);
    }
}
