// Stand-in for the Upsight Android SDK: com.upsight.android.marketing.UpsightPurchase.
package com.upsight.android.marketing;

public interface UpsightPurchase {

    String getProduct();

    int getQuantity();
}
