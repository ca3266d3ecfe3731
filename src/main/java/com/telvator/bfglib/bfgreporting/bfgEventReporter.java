/*
 * Posts MTS events over Volley and reports each outcome through NSNotificationCenter. reportEvent
 * adds the event to bfgMTSEventQueueManager before sending it, so a failed post leaves the event
 * queued. After any server response the event is removed from the queue and sendSavedEvents is
 * called, so queued events go out after each completed request. On an error only HTTP 400 removes
 * the event; other failures leave it queued until the reachability notification reports a
 * connection.
 */
package com.telvator.bfglib.bfgreporting;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgnetworking.bfgPostRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * bfgEventReporter retries posting all events in MTS queue
 * @exclude
 */
public class bfgEventReporter {
    public static final String TAG = "bfgEventReporter";

    private static final int UPDATE_CACHE_MESSAGE = 1;

    /**
     * The notification center calls notification_network_changed by name. If defaultCenter() is
     * null here, no observer is ever registered, because the singleton is constructed only once.
     */
    private bfgEventReporter() {
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
        }
    }

    /**
     * Use this method so that initialization of the shared instance is done once
     *
     * @return the singleton instance of bfgEventReporter
     */
    public static bfgEventReporter sharedInstance() {
        return bfgEventReporter_SingletonWrapper.INSTANCE;
    }

    /**
     * Creates the BFGEventReporter singleton
     */
    public static void initialize() {
        sharedInstance();
    }

    /**
     * The JVM initializes this holder class on the first sharedInstance() call and only once, even
     * under concurrent calls.
     */
    private static class bfgEventReporter_SingletonWrapper {
        static final bfgEventReporter INSTANCE = new bfgEventReporter();
    }

    public void notification_network_changed(NSNotification notification) {
        // 0 means not reachable; re-send any cached events once online
        if (bfgReachability.reachabilityForInternetConnection() != 0) {
            bfgMTSEventQueueManager.sharedInstance().sendSavedEvents();
        }
    }

    /**
     * Sends events to MTS.
     * @param event the event to post
     */
    public void sendEvent(final bfgReportableEvent event) {
        // The in-flight flag is cleared only in the error path; on any response the event is
        // removed from the queue instead.
        event.setInFlight(true);

        bfgPostRequest request = new bfgPostRequest(Request.Method.POST, event.getEndpoint(),
                event.toJsonString(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Starting from an empty string means a body that is not JSON, or has no string
                // "result", reaches the final else branch rather than failing on equalsIgnoreCase.
                String result = "";

                try {
                    result = (String) new JSONObject(response).get("result");
                } catch (Exception e) {
                    bfgLog.e(TAG, "Exception getting JSON from response: " + e);
                }

                // "failed" still removes the event below, so it is not retried. Any other value is
                // logged with the raw body and treated as success. For example,
                // {"result":"pending"} logs mtsRequest_invalidServerResponse and sends
                // reporting_event_succeeded.
                if (result.equalsIgnoreCase("ok")) {
                    NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("reporting_event_succeeded", event));
                    bfgLog.debug(TAG, "Event reported successfully without failures");
                } else if (result.equalsIgnoreCase("failed")) {
                    NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("reporting_event_failed", event));
                    bfgLog.debug(TAG, "Event reported successfully but response contains failure");
                } else {
                    Hashtable<String, Object> serverEventData = new Hashtable<String, Object>();
                    serverEventData.put("mtsServerInvalidResult_responseData", response);
                    bfgReporting.sharedInstance().logGenericError("mtsRequest_invalidServerResponse", serverEventData);
                    NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("reporting_event_succeeded", event));
                }

                bfgMTSEventQueueManager.sharedInstance().removeEventFromQueue(event);
                bfgMTSEventQueueManager.sharedInstance().sendSavedEvents();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors without a network response, such as a timeout or no connection, and every
                // status other than 400 keep the event queued for a later resend.
                if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
                    bfgLog.e(TAG, "onErrorResponse: bad request, remove event from queue");

                    try {
                        // For a non-purchase event the cast throws ClassCastException, which the
                        // catch swallows, so only purchase events log a purchase error.
                        bfgPurchaseParams params = (bfgPurchaseParams) event.getParams().data;

                        if (params != null) {
                            bfgReporting.sharedInstance().logPurchaseError(9, -1, 6, params.productId, "");
                        }
                    } catch (Exception e) { //params could be for a different type of MTS event

                    }

                    bfgMTSEventQueueManager.sharedInstance().removeEventFromQueue(event);
                }

                // The flag is cleared on every error, including a 400 where the event has already
                // been removed from the queue.
                event.setInFlight(false);

                bfgLog.d(TAG, "onErrorResponse: failed to send session data: " + error.toString());
                NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("reporting_event_failed", event));
            }
        });

        bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(request);
    }

    /**
     * Queuing before sending keeps the event in the queue if the post fails, so sendSavedEvents
     * can resend it.
     */
    public void reportEvent(bfgReportableEvent event) {
        bfgMTSEventQueueManager.sharedInstance().addEventToQueue(event);
        sendEvent(event);
    }

}
