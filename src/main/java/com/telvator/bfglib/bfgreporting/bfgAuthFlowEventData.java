package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One step of a sign-in flow: a scene shown or a hotspot tapped, sent in the "flow" list of the
 * raveAuthFlow event.
 */
public class bfgAuthFlowEventData
{
    /**
     * The field is written under the JSON key timeStampMs; the key, not the field name, is what
     * gets sent.
     */
    @Expose
    @SerializedName("timeStampMs")
    public long timeStampSeconds;
    @Expose
    @SerializedName("uiName")
    public String uiName;
    @Expose
    @SerializedName("shown")
    public int shown;
    @Expose
    @SerializedName("clicked")
    public int clicked;
    @Expose
    @SerializedName("hotSpot")
    public String hotSpot;
    @Expose
    @SerializedName("origin")
    public String origin;
}
