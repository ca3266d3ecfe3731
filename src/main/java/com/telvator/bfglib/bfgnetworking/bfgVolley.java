/*
 * Holds one process-wide Volley request queue, built lazily from the application context of the
 * first Context given to getInstance. It gives each added request a longer timeout and a single
 * retry, except service-check calls.
 */
package com.telvator.bfglib.bfgnetworking;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class bfgVolley {
    public static final int TIMEOUT_MS = 60000;
    private RequestQueue mRequestQueue;
    private static Context sCtx;
    private static volatile bfgVolley sInstance;
    
    private bfgVolley(Context context){
        sCtx = context;
        mRequestQueue = getRequestQueue();
    }

    /**
     * Only the first call's context is used; contexts passed once the instance exists are ignored.
     */
    public static synchronized bfgVolley getInstance(Context context) {

        if (sInstance == null) {
            synchronized (bfgVolley.class) {
                if (sInstance == null) {
                    sInstance = new bfgVolley(context);
                }
            }
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            mRequestQueue = Volley.newRequestQueue(sCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Requests whose URL contains the service-check path keep whatever retry policy they
        // already carry; all others wait up to 60 s on the first attempt and are retried once, the
        // timeout scaled by the default backoff multiplier.
        if(!req.getUrl().contains("/serviceCheck/v1/")){
            req.setRetryPolicy(new DefaultRetryPolicy(
                    TIMEOUT_MS,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            );
        }

        getRequestQueue().add(req);
    }
}
