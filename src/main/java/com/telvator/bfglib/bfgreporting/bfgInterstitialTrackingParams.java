/*
 * Holds the fields sent when tracking an interstitial; Gson writes the @Expose fields under their
 * @SerializedName keys. Defaults are set as each object is built: channel source "BFinterstitial",
 * the game service id from the token manager, and zero for clicked and shown.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialTrackingParams extends bfgStandardParams
{
    @Expose
    @SerializedName ("channelSource")
    public String     channelSource         = "BFinterstitial";

    @Expose
    @SerializedName("channelSourceId")
    public String     channelSourceId;

    @Expose
    @SerializedName("gameExternalId")
    public String     gameExternalId        = bfgGameTokenManager.getGameServiceId();

    @Expose
    @SerializedName("clicked")
    public int        clicked               = 0;

    @Expose
    @SerializedName("shown")
    public int        shown                 = 0;

    @Expose
    @SerializedName("hotspotTransitionId")
    public String     hotspotTransitionId;

    @Expose
    @SerializedName("overlayId")
    public String     overlayId;

    private bfgInterstitialTrackingParams()
    {
    }

    /**
     * The only public constructor, which requires the channel source id; the hotspot and overlay
     * ids stay null until assigned.
     */
    public bfgInterstitialTrackingParams(String channelSourceId)
    {
        this();
        this.channelSourceId = channelSourceId;
    }
}
