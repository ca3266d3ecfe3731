// Stand-in for the Upsight Android SDK: com.upsight.android.marketing.UpsightBillboardHandlers.
package com.upsight.android.marketing;

import android.app.Activity;

import java.util.List;

public final class UpsightBillboardHandlers {

    /** Shows content in the given activity and takes no further action on its outcomes. */
    public static class DefaultHandler implements UpsightBillboard.Handler {
        private final Activity activity;

        public DefaultHandler(Activity activity) {
            this.activity = activity;
        }

        @Override
        public UpsightBillboard.AttachParameters onAttach(String scope) {
            return new UpsightBillboard.AttachParameters(activity);
        }

        @Override
        public void onDetach() {
        }

        @Override
        public void onPurchases(List<UpsightPurchase> purchases) {
        }

        @Override
        public void onRewards(List<UpsightReward> rewards) {
        }
    }
}
