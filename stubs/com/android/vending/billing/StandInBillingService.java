// Stand-in for the Play Store's In-app Billing v3 service (the binder that IabHelper binds to with
// the action com.android.vending.billing.InAppBillingService.BIND). A test registers it with
// Robolectric, e.g. shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(...).
// It answers unpaid: billing supported, no owned items, no details for any SKU, and no buy intent
// (ITEM_UNAVAILABLE). Only a test's own offer/own/setBuyIntent calls make it answer otherwise.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private final Map<String, String> mOffered = new LinkedHashMap<String, String>();
    /** purchase token -> {purchase JSON, signature} */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private PendingIntent mBuyIntent;

    /** Test call: getSkuDetails answers these details (JSON as Play sends it) for the SKU. */
    public synchronized void offer(String sku, String detailsJson) {
        mOffered.put(sku, detailsJson);
    }

    /** Test call: getPurchases lists this purchase (JSON with productId and purchaseToken). */
    public synchronized void own(String purchaseJson, String signature) throws JSONException {
        mOwned.put(new JSONObject(purchaseJson).getString("purchaseToken"), new String[] {purchaseJson, signature});
    }

    /** Test call: getBuyIntent answers OK with this intent for an offered SKU. */
    public synchronized void setBuyIntent(PendingIntent buyIntent) {
        mBuyIntent = buyIntent;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mOffered.containsKey(sku)) {
                details.add(mOffered.get(sku));
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        if (mBuyIntent != null && mOffered.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            reply.putParcelable("BUY_INTENT", mBuyIntent);
        } else {
            reply.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        }
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : mOwned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
