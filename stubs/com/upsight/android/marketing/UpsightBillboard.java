// Stand-in for the Upsight Android SDK: com.upsight.android.marketing.UpsightBillboard.
// A billboard waits for content for its scope; content comes from the marketing server, which
// is not reachable here, so the handler is never asked to attach.
package com.upsight.android.marketing;

import android.app.Activity;

import com.upsight.android.UpsightContext;

import java.util.List;

public class UpsightBillboard {

    public static class AttachParameters {
        private final Activity activity;

        public AttachParameters(Activity activity) {
            this.activity = activity;
        }
    }

    public interface Handler {
        AttachParameters onAttach(String scope);

        void onDetach();

        void onPurchases(List<UpsightPurchase> purchases);

        void onRewards(List<UpsightReward> rewards);
    }

    private UpsightBillboard() {
    }

    public static UpsightBillboard create(UpsightContext upsight, String scope, Handler handler) {
        return new UpsightBillboard();
    }

    public void destroy() {
    }
}
