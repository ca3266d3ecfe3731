// Stand-in for the Play Store's In-app Billing v3 service (the binder that IabHelper binds to with
// the action com.android.vending.billing.InAppBillingService.BIND). A test registers it with
// Robolectric, e.g. shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(...).
// It answers unpaid: billing supported, no owned items, no buy intent (ITEM_UNAVAILABLE), and no
// details for any SKU but those a test's own offer call lists.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private final Map<String, String> mOffered = new LinkedHashMap<String, String>();

    /** Test call: getSkuDetails answers these details (JSON as Play sends it) for the SKU. */
    public synchronized void offer(String sku, String detailsJson) {
        mOffered.put(sku, detailsJson);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // OK for any API version and type, which Play checks.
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
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        return reply;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle reply = new Bundle();
        // Play also sends INAPP_PURCHASE_ITEM_LIST; this reply lacks it.
        reply.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
