/*
 * Builds the payload for a purchase-error report. The constructor stores the two codes, the
 * purchase phase and the two product ids in eventData under fixed keys, and it names the event
 * "error".
 */
package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Hashtable;

public class bfgPurchaseErrorParams
        extends bfgStandardParams
        implements Serializable
{
    @Expose
    @SerializedName("eventData")
    public Hashtable<String, Object> eventData = new Hashtable();
    @Expose
    @SerializedName("eventName")
    public String eventName;

    public bfgPurchaseErrorParams(int errorCode, int storeErrorCode, int purchasePhase, String receiptProductId, String intendedProductId)
    {
        this.eventData.put("code", Integer.valueOf(errorCode));
        this.eventData.put("purchasePhase", Integer.valueOf(purchasePhase));
        // Hashtable rejects null values, so a null product id makes this constructor throw
        // NullPointerException.
        this.eventData.put("receiptProductId", receiptProductId);
        this.eventData.put("intendedProductId", intendedProductId);
        this.eventData.put("storeCode", Integer.valueOf(storeErrorCode));

        this.eventName = "error";
    }
}
