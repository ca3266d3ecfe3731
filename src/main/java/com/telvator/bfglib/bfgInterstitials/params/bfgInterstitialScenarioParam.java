/*
 * Models a whole interstitial scenario deserialized by Gson: its overlays, the transitions between
 * them and client properties. conformsToRequirements checks the scenario's own fields, then every
 * transition, then every overlay. The helper methods index overlays and transitions by id, find
 * the start transition and list background image URLs. Bitmaps are kept per URL in a local cache
 * that cacheImage fills and getImage reads.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class bfgInterstitialScenarioParam extends bfgParam {
    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("language")
    public String language;
    @Expose
    @SerializedName("overlays")
    public List<bfgInterstitialOverlayParam> overlays;
    @Expose
    @SerializedName("transitions")
    public List<bfgInterstitialTransitionParam> transitions;
    @Expose
    @SerializedName("clientProperties")
    public bfgInterstitialClientPropertiesParam clientProperties;

    // not part of the serialized params, this is used locally to hold onto
    // each overlay's images
    private transient Map<String,Bitmap> mImageCache = new HashMap<>();

    @Override
    public boolean conformsToRequirements() {
        // Both lists must be non-empty, so an empty overlay or transition list fails before any
        // element is checked.
        boolean success = id != null &&
                id.length() > 0 &&
                language != null &&
                language.length() > 0 &&
                overlays != null &&
                overlays.size() > 0 &&
                transitions != null &&
                transitions.size() > 0;

        // Transitions are checked before overlays; once one fails, both loops break on their first
        // pass.
        if (transitions != null) {
            for (bfgInterstitialTransitionParam transition : transitions) {
                if (!success) {
                    break;
                }
                success = success && transition.conformsToRequirements();
            }
        }

        if (overlays != null) {
            for (bfgInterstitialOverlayParam overlay : overlays) {
                if (!success) {
                    break;
                }
                success = success && overlay.conformsToRequirements();
            }
        }

        return success;
    }

    /**
     * Adds one entry for each HDL or HDP variant present, so an overlay with both adds two URLs.
     * Duplicates are kept, and an entry is null when backgroundImageURL is unset. The overlays
     * list must be non-null before this is called.
     */
    public List<String> allAssets() {
        List<String> list = new ArrayList<>();
        for (bfgInterstitialOverlayParam param : overlays) {
            if (param.assets != null) {
                if (param.assets.HDL != null) {
                    list.add(param.assets.HDL.backgroundImageURL);
                }
                if (param.assets.HDP != null) {
                    list.add(param.assets.HDP.backgroundImageURL);
                }
            }
        }
        return list;
    }

    /**
     * Keyed by transition id; when two transitions share an id, the later one in the list wins.
     */
    public Map<String, bfgInterstitialTransitionParam> transitionMap() {
        Map<String, bfgInterstitialTransitionParam> map = new HashMap<>();
        for (bfgInterstitialTransitionParam param : transitions) {
            map.put(param.id, param);
        }

        return map;
    }

    public Map<String, bfgInterstitialOverlayParam> overlayMap() {
        Map<String, bfgInterstitialOverlayParam> map = new HashMap<>();
        for (bfgInterstitialOverlayParam param : overlays) {
            map.put(param.id, param);
        }

        return map;
    }

    /**
     * Returns the first transition whose type is SCENARIO_START, or null when none has it; every
     * transition's type must be non-null here.
     */
    public bfgInterstitialTransitionParam startTransition() {
        for (bfgInterstitialTransitionParam trans : transitions) {
            if (trans.type.equals(bfgInterstitialTransitionParam.TRANSITION_TYPE_SCENARIO_START)) {
                return trans;
            }
        }
        return null;
    }

    /**
     * The cache is transient, so Gson neither writes nor reads it, and it lives only as long as
     * this object.
     */
    public void cacheImage(String url, Bitmap bitmap) {
        mImageCache.put(url, bitmap);
    }

    public Bitmap getImage(String url) {
        return mImageCache.get(url);
    }
}
