// Stand-in for the Upsight Android SDK: com.upsight.android.marketing.UpsightReward.
package com.upsight.android.marketing;

import org.json.JSONObject;

public interface UpsightReward {

    String getProduct();

    int getQuantity();

    JSONObject getSignatureData();
}
