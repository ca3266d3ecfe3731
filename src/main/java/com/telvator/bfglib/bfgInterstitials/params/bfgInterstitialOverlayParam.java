/*
 * Holds one overlay read from JSON through Gson's Expose/SerializedName mapping, and validates it.
 * An overlay conforms only when it has a non-empty id and immutableId, conforming assets and at
 * least one hotspot, and each of those hotspots must itself conform.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class bfgInterstitialOverlayParam extends bfgParam {
    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("immutableId")
    public String immutableId;
    @Expose
    @SerializedName("assets")
    public bfgInterstitialAssetsParam assets;
    @Expose
    @SerializedName("renderedOverlayURL")
    public String renderedOverlayURL;
    @Expose
    @SerializedName("metadata")
    public String metadata;
    @Expose
    @SerializedName("hotspots")
    public List<bfgInterstitialHotspotParam> hotspots;

    @Override
    public boolean conformsToRequirements() {
        // Any missing or empty field makes success false here, so the hotspot loop below checks
        // nothing for such an overlay.
        boolean success = hotspots != null &&
                hotspots.size() > 0 &&
                assets != null &&
                assets.conformsToRequirements() &&
                id != null &&
                id.length() > 0 &&
                immutableId != null &&
                immutableId.length() > 0;

        if (hotspots != null) {
            for (bfgInterstitialHotspotParam hotspot : hotspots) {
                // Stops at the first failing hotspot: with hotspots A, B and C where B fails, C is
                // never checked.
                if (!success) {
                    break;
                }
                success = success && hotspot.conformsToRequirements();
            }
        }

        return success;
    }
}
