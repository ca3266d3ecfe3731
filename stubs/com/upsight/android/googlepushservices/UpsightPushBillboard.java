// Stand-in for the Upsight Android SDK: com.upsight.android.googlepushservices.UpsightPushBillboard.
package com.upsight.android.googlepushservices;

import com.upsight.android.UpsightContext;
import com.upsight.android.marketing.UpsightBillboard;

public final class UpsightPushBillboard {

    /** The billboard that shows the content a tapped push message points to. */
    public static UpsightBillboard create(UpsightContext upsight, UpsightBillboard.Handler handler) {
        return UpsightBillboard.create(upsight, "com_upsight_push_scope", handler);
    }
}
