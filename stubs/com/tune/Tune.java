// Stand-in for the Tune (HasOffers) attribution SDK: com.tune.Tune. Each measured event is built into the request the
// SDK would queue, kept in that queue and handed to the listener as enqueued; no attribution server
// is reachable here, so nothing is sent and no deferred deep link is ever found.
package com.tune;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Tune {

    private static Tune sInstance;

    private final String advertiserId;
    private String userId;
    private String googleAdvertisingId;
    private boolean googleAdTrackingLimited;
    private String androidId;
    private TuneListener listener;
    private final List<JSONObject> queue = new ArrayList<JSONObject>();

    private Tune(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    /**
     * The context and conversion key are ignored, and a later call keeps the first advertiser id.
     */
    public static synchronized Tune init(Context context, String advertiserId, String conversionKey) {
        if (sInstance == null) {
            sInstance = new Tune(advertiserId);
        }
        return sInstance;
    }

    public static synchronized Tune getInstance() {
        return sInstance;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    public synchronized void setGoogleAdvertisingId(String adId, boolean isLATEnabled) {
        this.googleAdvertisingId = adId;
        this.googleAdTrackingLimited = isLATEnabled;
    }

    public synchronized void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public synchronized void setListener(TuneListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is dropped, so neither of its callbacks is ever called.
     */
    public void registerDeeplinkListener(TuneDeeplinkListener listener) {
    }

    /** The requests queued so far, oldest first. */
    public synchronized List<JSONObject> queuedRequests() {
        return new ArrayList<JSONObject>(queue);
    }

    public void measureEvent(TuneEvent event) {
        TuneListener target;
        JSONObject request;
        synchronized (this) {
            target = listener;
            try {
                request = new JSONObject()
                        .put("advertiser_id", advertiserId)
                        .putOpt("user_id", userId)
                        .putOpt("google_aid", googleAdvertisingId)
                        .put("google_ad_tracking_disabled", googleAdTrackingLimited)
                        .putOpt("android_id", androidId)
                        .put("event", event.toJson());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            queue.add(request);
        }
        if (target != null) {
            target.enqueuedActionWithRefId(event.getAdvertiserRefId());
            target.enqueuedRequest("measureEvent", request);
        }
    }
}
