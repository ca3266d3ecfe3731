package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Purchase event sent to the purchase services for the server-side check of a store receipt.
 */
public class bfgPurchaseParams extends bfgStandardParams
{
    @Expose
    @SerializedName("productId")
    public String productId;
    @Expose
    @SerializedName("orderId")
    public String orderId;
    @Expose
    @SerializedName("receipt")
    public String receipt;
    /**
     * Text as given by the purchase, not a parsed number.
     */
    @Expose
    @SerializedName("price")
    public String price;
    @Expose
    @SerializedName("currencyCode")
    public String currencyCode;
    @Expose
    @SerializedName("playSessionId")
    public String playSessionId;
    /**
     * Seconds since the epoch, as text, from the health check or the device clock.
     */
    @Expose
    @SerializedName("serverTxTime")
    public String serverTxTime;
}
