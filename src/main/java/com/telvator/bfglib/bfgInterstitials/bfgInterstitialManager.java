/*
 * Fetches interstitial scenarios from a remote service, downloads their images through a private
 * Volley queue, and presents them in bfgInterstitialActivity while reporting outcomes to a
 * PlacementListener. A show runs in order: showPlacement records the presenting placement and
 * starts a timeout, cachePlacement waits for a game token and a raveId, requests the scenario
 * JSON, flattens its localized fields and parses it with Gson, then downloadAllGraphicAssets loads
 * the listed assets before onCompletion hands the scenario to the activity. The activity is tied
 * in through the static attach and detach methods, and its Manager callbacks record tracking,
 * navigate, and end the show through clearPresenting. All state lives in one singleton, and
 * mPresentingId acts as a generation counter that clearPresenting bumps so late callbacks from an
 * abandoned show detect it and stop. initialize must run before any request, because it creates
 * the queue.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.app.Activity;
import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialTransitionParam;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgPlacementsDebugUI;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that also registers itself with bfgPlacementsInternal as a placement provider, so that
 * class can drive shows through logPlacement, isPresenting and isEnabled.
 */
public class bfgInterstitialManager implements bfgInterstitialActivity.Manager, bfgPlacementsInternal.PlacementProvider {
    /**
     * Callback for the public cachePlacement; both methods receive the key that was asked for, not
     * the placement currently presenting.
     */
    public interface CacheListener {
        void onCompletion(String placement);
        void onError(String placement, Exception e);
    }
    /**
     * Callback for one show; onError can replace onShown when another placement is already
     * showing, on timeout, on suppression, on a fetch failure or when the show has been cancelled.
     */
    public interface PlacementListener {
        void onShown(String placement);
        void onError(String placement, Exception e);
        void onClicked(String placement);
        void onDismissed(String placement);
    }
    /**
     * Stages of one fetch: onScenarioFetched runs after the scenario JSON parses and conforms, and
     * returning false stops the image downloads, so no onCompletion or image-stage onError
     * follows.
     */
    private interface InternalCacheListener {
        boolean onScenarioFetched();
        void onCompletion(bfgInterstitialScenarioParam scenario);
        void onError(Exception e);
    }

    private static final String TAG = "bfgInterstitialManager";
    /**
     * Created eagerly; every static entry point forwards to this instance.
     */
    private static bfgInterstitialManager sSharedInstance = new bfgInterstitialManager();
    /**
     * Used both as the socket timeout of the transition POST and as how long the dispatch service
     * waits for its result.
     */
    private static final int TRANSITION_EVENT_TIMEOUT_MS = 10000;
    private static final String DEFAULT_INTERSTITIAL_SERVER_URL = "https://interstitials.example/scenario/v1/scenario";
    private static final int IMAGE_DOWNLOAD_TIMEOUT_MS = 30000;
    /**
     * Caps a whole show: the expiration timer fires after this long, the scenario request uses it
     * as its timeout, and reporting receives it in seconds, 5000 / 1000 = 5.
     */
    private static final int SHOW_TIMEOUT_MS = 5000;
    /**
     * Byte limit of the Volley disk cache, 15728640 = 15 × 1024 × 1024.
     */
    private static final int DISK_CACHE_SIZE = 15728640;
    /**
     * Lifetime in seconds, 259200 = 3 × 24 × 3600, given to image responses that arrive without a
     * Cache-Control header.
     */
    private static final int DEFAULT_CACHE_HEADER_EXPIRATION_S = 259200;
    private static final String CACHE_CONTROL_HEADER = "Cache-Control";

    /**
     * Created in initialize and null before it, so every request path depends on initialize having
     * run.
     */
    private RequestQueue mRequestQueue;

    /**
     * Non-null while a show is in progress, from showPlacement until clearPresenting or
     * detachPresentingActivity resets it; isPresenting reads only this field.
     */
    private String mPresentingPlacement;
    /**
     * Pending show timeout, guarded by mInterstitialManagerLock; set to null once it fires, once
     * the show completes, or when the show is cleared.
     */
    private Timer mShowExpirationTimer;
    /**
     * Tracking params of the latest event with a nonzero clicked value; it outlives the show and
     * is read through lastClickedTracking.
     */
    private bfgInterstitialTrackingParams mLastClickedParam;
    /**
     * Scenario whose images are cached, kept so an activity that attaches after completion can
     * still present it.
     */
    private bfgInterstitialScenarioParam mPresentingScenario;
    private bfgInterstitialActivity mPresentingActivity;
    private PlacementListener mPresentingListener;
    /**
     * Generation number of the current show; clearPresenting increments it, so callbacks that
     * captured an older value are turned away by isShowingInSync.
     */
    private int mPresentingId;
    private Object mInterstitialManagerLock;

    private bfgInterstitialManager() {
        mPresentingPlacement = null;
        mPresentingScenario = null;
        mPresentingActivity = null;
        mPresentingListener = null;
        mPresentingId = 0;

        mInterstitialManagerLock = new Object();
    }
    public static bfgInterstitialManager getInstance() {
        return sSharedInstance;
    }
    public static bfgInterstitialTrackingParams lastClickedTracking() {
        return sSharedInstance.mLastClickedParam;
    }

    /**
     * Public shows never defer when placements are suppressed; their listener just receives an
     * error.
     */
    public static void showPlacement(final String placementKey, final PlacementListener listener) {
        sSharedInstance.showPlacement(placementKey, false, listener);
    }
    /**
     * Wraps the public listener; onScenarioFetched always returns true so the images are always
     * downloaded, and no presenting field is touched, so caching can run while a show is in
     * progress.
     */
    public static void cachePlacement(final String placementKey, final CacheListener listener) {
        sSharedInstance.cachePlacement(placementKey,  new InternalCacheListener() {
            @Override
            public boolean onScenarioFetched() {
                return true;
            }
            @Override
            public void onCompletion(bfgInterstitialScenarioParam scenario) {
                if (listener != null) {
                    listener.onCompletion(placementKey);
                }
            }
            @Override
            public void onError(Exception e) {
                if (listener != null) {
                    listener.onError(placementKey, e);
                }
            }
        });
    }
    /**
     * Takes the activity only when a show is pending and no activity is attached yet; any other
     * call is ignored. If the scenario has already loaded it is presented at once, otherwise
     * onCompletion presents it when the images arrive.
     */
    protected static void attachPresentingActivity(bfgInterstitialActivity activity) {
        if (sSharedInstance.mPresentingActivity != null) return;
        if (sSharedInstance.mPresentingPlacement == null) return;

        // Other placements are suppressed and the app paused for as long as the interstitial
        // covers it; detachPresentingActivity undoes both in reverse order.
        bfgPlacements.sharedInstance().setSuppressPlacement(true);
        bfgManager.pauseApp();

        sSharedInstance.mPresentingActivity = activity;
        if (sSharedInstance.mPresentingScenario != null) {
            activity.presentWithScenario(sSharedInstance.mPresentingScenario);
        }
    }
    /**
     * Only the attached activity can end the show. clearPresenting leaves the presenting fields
     * set while an activity is attached and calls endPresentation instead, so this is where they
     * are reset in that case.
     */
    protected static void detachPresentingActivity(bfgInterstitialActivity activity) {
        if (activity != sSharedInstance.mPresentingActivity) return;

        sSharedInstance.mPresentingActivity = null;
        sSharedInstance.mPresentingPlacement = null;
        sSharedInstance.mPresentingScenario = null;
        sSharedInstance.mPresentingListener = null;

        bfgManager.resumeApp();
        bfgPlacements.sharedInstance().setSuppressPlacement(false);
    }

    /**
     * Must run before any show, cache or transition dispatch, since all of them add to
     * mRequestQueue. It builds a Volley queue with its own disk cache under the app cache
     * directory, listens for game token refreshes and registers as a placement provider. Without a
     * game service id it still starts, but isEnabled then reports false.
     */
    public synchronized static void initialize() {
        String cacheLocation = bfgManager.getBaseContext().getCacheDir().getAbsolutePath() + "/bfginterstitials";
        DiskBasedCache cache = new DiskBasedCache(new File(cacheLocation), DISK_CACHE_SIZE);
        BasicNetwork network = new BasicNetwork(new HurlStack());
        sSharedInstance.mRequestQueue = new RequestQueue(cache, network);

        NSNotificationCenter centerToken = NSNotificationCenter.defaultCenter();
        if( centerToken != null ) {
            // The handler is passed by name as a string, so renaming handleTokenChangeNotification
            // must be matched here.
            centerToken.addObserver(sSharedInstance, "handleTokenChangeNotification", "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION", null);
        }

        sSharedInstance.mRequestQueue.start();
        bfgPlacementsInternal.registerProvider(sSharedInstance);

        if (bfgGameTokenManager.getGameServiceId() == null) {
            bfgLog.i(TAG, "Disabled, no game service id");
        }
    }

    /**
     * Replaces localized values in place: a field whose value is an object holding the language
     * key becomes that key's value, e.g. {"title":{"en":"Hi","fr":"Salut"}} with language "en"
     * becomes {"title":"Hi"}. Objects that are direct field values are not descended into; only
     * objects inside arrays at this level are flattened, recursively. A JSONException on one key
     * is logged and the remaining keys continue.
     */
    private static void flattenJSON(JSONObject jsonObject, String language) {
        //flatten localization
        for (Iterator<String> keysIt = jsonObject.keys(); keysIt.hasNext();) {
            String key = keysIt.next();
            try {
                JSONObject localized = jsonObject.get(key) instanceof JSONObject ? (JSONObject)jsonObject.get(key) : null;
                if (localized != null && localized.has(language) && localized.get(language) != null) {
                    jsonObject.put(key, localized.get(language));
                }
            } catch (JSONException e) {
                bfgLog.e(TAG, "JSON flattening failed with error " + e.getMessage());
            }
        }

        //flatten each JSONObject held in a child array
        for (Iterator<String> keysIt = jsonObject.keys(); keysIt.hasNext();) {
            String key = keysIt.next();
            try {
                JSONArray arr = jsonObject.get(key) instanceof JSONArray ? (JSONArray) jsonObject.get(key) : null;
                if (arr != null) {
                    for (int i = 0; i < arr.length(); ++i) {
                        JSONObject arrObject = arr.get(i) instanceof JSONObject ? (JSONObject)arr.get(i) : null;
                        if (arrObject != null) {
                            flattenJSON(arrObject, language);
                        }
                    }
                }
            } catch (JSONException e) {
                bfgLog.e(TAG, "JSON flattening failed with error " + e.getMessage());
            }
        }
    }

    /**
     * Cancels any show in progress without calling its listener here; fetch callbacks still
     * pending for it later report "Placement cancelled" through isShowingInSync.
     */
    public void handleTokenChangeNotification( NSNotification notification ) {
        if( mPresentingPlacement != null ) {
            bfgLog.d(TAG, "Game token refreshed, cancelling " + mPresentingPlacement);
        }
        clearPresenting();
    }

    /**
     * Starts one show. Only one placement may present at a time, and a second call gets onError
     * naming the placement already showing. deferOnSuppression is true only for provider-driven
     * shows from logPlacement.
     */
    private void showPlacement(final String placementKey, final boolean deferOnSuppression, final PlacementListener listener) {
        if (mPresentingPlacement != null) {
            bfgLog.e(TAG, "Attempted to show " + placementKey + " while " + mPresentingPlacement + " is showing");
            if (listener != null) {
                listener.onError(mPresentingPlacement, new Exception("Already showing " + mPresentingPlacement));
            }
            return;
        }
        // Set before the fetch starts, so any later showPlacement call sees this show as in
        // progress.
        mPresentingPlacement = placementKey;
        mPresentingListener = listener;

        // Captured before the asynchronous fetch so every callback below can tell whether
        // clearPresenting has since abandoned this show.
        final int showingId = mPresentingId;

        synchronized (mInterstitialManagerLock)
        {
            // A new Timer per show; if the scenario and images are not ready within
            // SHOW_TIMEOUT_MS the task clears the show and reports, e.g., "Interstitial timed out
            // after 5s".
            mShowExpirationTimer = new Timer();
            mShowExpirationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (mInterstitialManagerLock) {
                        mShowExpirationTimer = null;
                        // clearPresenting may drop the listener, so keep it for the error callback
                        PlacementListener presentingListener = mPresentingListener;
                        String presentingPlacement = mPresentingPlacement;
                        clearPresenting();

                        Exception e = new Exception(String.format("Interstitial timed out after %ss", (long)SHOW_TIMEOUT_MS / 1000));
                        // The timeout is reported under the placement key this call was given.
                        logErrorWithMessage(placementKey, e.getMessage());
                        if (presentingListener != null) {
                            presentingListener.onError(presentingPlacement, e);
                        }
                    }
                }
            }, SHOW_TIMEOUT_MS);
            cachePlacement(placementKey, new InternalCacheListener() {
                @Override
                public boolean onScenarioFetched() {
                    synchronized (mInterstitialManagerLock)
                    {
                        // A superseded show stops here; isShowingInSync has already told this
                        // show's listener it was cancelled.
                        if (!isShowingInSync(showingId, listener)) return false;
                        if (bfgPlacementsInternal.getSuppressPlacement()) {
                            bfgLog.debug(TAG, "Placements suppressed, not showing " + placementKey);
                            // Provider-driven shows are handed to
                            // bfgPlacementsInternal.deferPlacement; public ones are only reported
                            // and dropped.
                            if (deferOnSuppression) {
                                bfgPlacementsInternal.deferPlacement(placementKey, sSharedInstance);
                            }
                            if (mPresentingListener != null) {
                                mPresentingListener.onError(mPresentingPlacement, new Exception("Placements suppressed"));
                            }
                            clearPresenting();
                            return false;
                        }
                        // The activity is opened only while this show's timeout is still pending,
                        // and before images load, so it can be attached through
                        // attachPresentingActivity while the downloads finish.
                        if (mShowExpirationTimer != null) {
                            bfgManager.sharedInstance().showView(bfgInterstitialActivity.class);
                        }
                        return true;
                    }
                }
                @Override
                public void onCompletion(bfgInterstitialScenarioParam scenario) {
                    synchronized (mInterstitialManagerLock)
                    {
                        if (!isShowingInSync(showingId, listener)) return;
                        // The timeout is cancelled after the sync check: a superseded show's timer
                        // was cancelled by clearPresenting, and the timer now set is a newer show's.
                        if (mShowExpirationTimer != null){
                            mShowExpirationTimer.cancel();
                            mShowExpirationTimer = null;
                        }
                        // Stored so an activity attaching after this point is presented from
                        // attachPresentingActivity; an activity already attached is presented now.
                        // onShown fires here, when the scenario is ready, whether or not an
                        // activity has attached.
                        mPresentingScenario = scenario;
                        if (mPresentingActivity != null) {
                            mPresentingActivity.presentWithScenario(scenario);
                        }
                        if (mPresentingListener != null) {
                            mPresentingListener.onShown(mPresentingPlacement);
                        }
                    }
                }
                @Override
                public void onError(Exception e) {
                    synchronized (mInterstitialManagerLock)
                    {
                        if (!isShowingInSync(showingId, listener)) return;
                        // clearPresenting may drop the listener, so keep it for the error callback
                        PlacementListener presentingListener = mPresentingListener;
                        String presentingPlacement = mPresentingPlacement;
                        clearPresenting();
                        if (presentingListener != null) {
                            presentingListener.onError(presentingPlacement, e);
                        }
                    }
                }
            });
        }
    }
    /**
     * Returns whether the show that captured targetShowingId is still current. On a mismatch it
     * also sends "Placement cancelled" to that show's own listener, naming whatever placement is
     * presenting now, or null if none.
     */
    private boolean isShowingInSync(int targetShowingId, PlacementListener listener) {
        synchronized (mInterstitialManagerLock) {

            if (targetShowingId != mPresentingId) {
                if (listener != null) {
                    listener.onError(mPresentingPlacement, new Exception("Placement cancelled"));
                }
                return false;
            }
            return true;

        }
    }
    /**
     * Abandons the current show and does nothing when none is presenting. Incrementing
     * mPresentingId invalidates callbacks still in flight, and the timeout is cancelled so it
     * cannot fire later against a newer show. No listener is notified here.
     */
    private void clearPresenting() {
        synchronized ( mInterstitialManagerLock)
        {
            if (mPresentingPlacement == null) return;
            mPresentingId++;

            if (mShowExpirationTimer != null) {
                mShowExpirationTimer.cancel();
                mShowExpirationTimer = null;
            }

            // With an activity attached only endPresentation is called, leaving the fields for
            // detachPresentingActivity; without one they are reset at once.
            if (mPresentingActivity != null) {
                mPresentingActivity.endPresentation();
            } else {
                mPresentingPlacement = null;
                mPresentingScenario = null;
                mPresentingListener = null;
            }
        }
    }

    /**
     * Fetches and validates a scenario, then downloads its images, reporting through listener. It
     * waits first for a game token, then for a raveId, and a failure of the token wait goes
     * straight to listener.onError. The scenario request times out after SHOW_TIMEOUT_MS, is not
     * retried and skips the cache, so each call gets a fresh scenario.
     */
    private void cachePlacement(final String placementKey, final InternalCacheListener listener) {
        bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener() {
            @Override
            public void onCompletion(final String token) {
                bfgRaveInternal.sharedInstance().waitForRaveId(new bfgRaveInternal.RaveIdListener() {
                    @Override
                    public void onComplete(String raveId) {
                        synchronized (mInterstitialManagerLock)
                        {
                            // With raveId r1, token t1, placement p1 and time zone Europe/Paris
                            // the URL becomes
                            // <service>?user=r1:raveid&gametoken=t1&placement=p1&timezone=Europe/Paris,
                            // where <service> comes from the bfg_interstitial_service setting or
                            // the default.
                            String format = "%s?user=%s:raveid&gametoken=%s&placement=%s&timezone=%s";
                            String url = String.format(format, bfgSettings.getString("bfg_interstitial_service", DEFAULT_INTERSTITIAL_SERVER_URL), raveId, token, placementKey, TimeZone.getDefault().getID());
                            // The null body is cast to JSONObject to pick the constructor that
                            // takes a request body.
                            final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject jsonObject) {
                                    synchronized (mInterstitialManagerLock)
                                    {
                                        String language = null;
                                        try {
                                            // A response without a language string counts as a
                                            // failed fetch, reported and logged before anything is
                                            // parsed.
                                            language = jsonObject.getString("language");
                                        } catch (JSONException e) {
                                            if (listener != null) {
                                                listener.onError(e);
                                            }
                                            logErrorWithException(placementKey, e);
                                            return;
                                        }
                                        // Localized fields are flattened before Gson runs, so the
                                        // scenario class sees plain values in the response's
                                        // language.
                                        flattenJSON(jsonObject, language);
                                        Gson gson = new Gson();
                                        final bfgInterstitialScenarioParam scenario = gson.fromJson(jsonObject.toString(), bfgInterstitialScenarioParam.class);
                                        if (scenario.conformsToRequirements()) {
                                            // A null listener never vetoes; otherwise
                                            // onScenarioFetched can stop the fetch before any
                                            // image is requested.
                                            if (listener == null || listener.onScenarioFetched()) {
                                                downloadAllGraphicAssets(scenario, listener, placementKey);
                                            }
                                        } else {
                                            Exception error = new Exception("Scenario failed to conform to requirements");
                                            if (listener != null) {
                                                listener.onError(error);
                                            }
                                            logErrorWithException(placementKey, error);
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // Network errors from the scenario request go only to the
                                    // listener, not through logErrorWithException.
                                    if (listener != null) {
                                        listener.onError(volleyError);
                                    }
                                }
                            }) {
                                @Override
                                public Map getHeaders() throws AuthFailureError {
                                    // Adds a Basic Authorization header built from a fixed
                                    // credential string, Base64-encoded without line breaks.
                                    Map headerMap = new HashMap();
                                    headerMap.put("Authorization", "Basic " + Base64.encodeToString("CLIENT_ID:CLIENT_SECRET".getBytes(), Base64.NO_WRAP));
                                    return headerMap;
                                }
                            };
                            // Socket timeout of SHOW_TIMEOUT_MS, zero retries and a zero backoff
                            // multiplier.
                            request.setRetryPolicy(new DefaultRetryPolicy(SHOW_TIMEOUT_MS, 0, 0f));
                            request.setShouldCache(false);
                            mRequestQueue.add(request);
                        }
                    }
                });
            }
            @Override
            public void onError(Exception e) {
                if (listener != null) {
                    listener.onError(e);
                }
            }
        });
    }

    /**
     * Loads every asset URL the scenario lists and caches each bitmap in the scenario.
     * loadRequests holds the outstanding requests: each success removes its URL and the one that
     * empties the map reports completion, while the first failure cancels the rest and reports the
     * error. A URL listed twice keeps only its last request in the map, so it is downloaded once.
     */
    private void downloadAllGraphicAssets(final bfgInterstitialScenarioParam scenario, final InternalCacheListener listener, final String placementKey) {
        List<String> assets = scenario.allAssets();
        final Map<String, ImageRequest> loadRequests = new HashMap<>();
        for (final String assetUrl : assets) {
            ImageRequest request = new ImageRequest(assetUrl, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    synchronized (mInterstitialManagerLock) {
                        scenario.cacheImage(assetUrl, bitmap);
                        loadRequests.remove(assetUrl);
                        if (loadRequests.size() == 0 && listener != null) {
                            listener.onCompletion(scenario);
                        }
                    }
                }
            }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    synchronized (mInterstitialManagerLock)
                    {
                        // An empty map means an earlier failure has already cancelled the rest and
                        // reported, so only the first failure is reported.
                        if (loadRequests.size() == 0) return;

                        loadRequests.remove(assetUrl);
                        for (Map.Entry<String, ImageRequest> entry : loadRequests.entrySet()) {
                            ImageRequest request = entry.getValue();
                            // Volley does not deliver responses for cancelled requests, so their
                            // listeners do not run after this.
                            request.cancel();
                        }
                        loadRequests.clear();

                        if (listener != null) listener.onError(error);
                        logErrorWithException(placementKey, error);
                    }
                }
            }) {
                @Override
                protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
                    // Gives images without a Cache-Control header a max-age of
                    // DEFAULT_CACHE_HEADER_EXPIRATION_S before Volley parses cache headers, so
                    // later shows can read them from the disk cache.
                    if (response.headers.get(CACHE_CONTROL_HEADER) == null) {
                        response.headers.put(CACHE_CONTROL_HEADER, "max-age=" + DEFAULT_CACHE_HEADER_EXPIRATION_S);
                    }
                    return super.parseNetworkResponse(response);
                }
            };
            // Each image gets a 30 s socket timeout and no retries.
            request.setRetryPolicy(new DefaultRetryPolicy(IMAGE_DOWNLOAD_TIMEOUT_MS, 0, 0f));
            loadRequests.put(assetUrl, request);
        }
        // Every request is put into the map before any is queued, so an early response cannot
        // empty the map while others are still being added.
        for (ImageRequest request : loadRequests.values()) {
            mRequestQueue.add(request);
        }
    }

    /**
     * Reduces an exception to a message for reporting: its message, its toString when the message
     * is null, or an empty string for a null exception.
     */
    private static void logErrorWithException( String placementKey, Exception e ) {
        if( e == null ) {
            logErrorWithMessage( placementKey, "" );
        }
        else {
            logErrorWithMessage( placementKey, e.getMessage() == null ? e.toString() : e.getMessage() );
        }
    }

    /**
     * Logs locally and sends one "interstitialError" event with the channel, placement, message
     * and the show timeout in seconds, 5, whatever the cause of the error.
     */
    private static void logErrorWithMessage( String placementKey, String message ) {
        bfgLog.e(TAG, "Logging error for " + placementKey + " error = " + message );

        Hashtable<String, Object> attributes = new Hashtable<>();
        attributes.put( "channelSource", "BFinterstitials" );
        attributes.put( "placementName", placementKey );
        attributes.put( "message", message == null ? "" : message );
        attributes.put( "timeOutSeconds", SHOW_TIMEOUT_MS / 1000 );

        bfgReporting.sharedInstance().logGenericError( "interstitialError", attributes );
    }

    /**
     * Null tracking is ignored. A nonzero clicked value records the params for lastClickedTracking
     * and fires onClicked; every tracking event is then sent to reporting.
     */
    private void handleTracking(bfgInterstitialTrackingParams tracking) {
        if (tracking == null) return;

        if (tracking.clicked != 0) {
            mLastClickedParam = tracking;
            if (mPresentingListener != null) {
                mPresentingListener.onClicked(mPresentingPlacement);
            }
        }
        bfgReporting.sharedInstance().logTracking(tracking);
    }

    @Override
    public void failedToDeliverPayload(bfgInterstitialActivity sender) {
        bfgLog.e(TAG, "Payload deliver failed for " + mPresentingPlacement);
    }

    @Override
    public void didRequestPayloadDelivery(bfgInterstitialActivity sender, String payload) {
        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        if (center == null) return;

        if (payload == null) return;

        center.postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_PAYLOAD", payload), 0);
    }

    @Override
    public void didShowOverlay(bfgInterstitialActivity sender, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
    }

    @Override
    public void didRequestDismissal(bfgInterstitialActivity sender, bfgInterstitialTrackingParams trackingParams) {

        // onDismissed is sent before clearPresenting, while the listener and placement are still
        // set.
        handleTracking(trackingParams);

        if (sSharedInstance.mPresentingListener != null) {
            sSharedInstance.mPresentingListener.onDismissed(sSharedInstance.mPresentingPlacement);
        }

        clearPresenting();
    }

    @Override
    public void didRequestOpenReferralURL(bfgInterstitialActivity sender, String referralURL, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
        if (!TextUtils.isEmpty(referralURL)){
            bfgManager.sharedInstance().navigateToURL(referralURL);
        }
        else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server." );
        }
        clearPresenting();
    }

    @Override
    public void didRequestOpenInternalURL(bfgInterstitialActivity sender, String internalURL, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
        if (!TextUtils.isEmpty(internalURL)){
            bfgManager.sharedInstance().showWebBrowser(internalURL);
        }
        else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server." );
        }
        clearPresenting();
    }

    @Override
    public void didRequestOpenDeepLink(bfgInterstitialActivity sender, String deepLinkURL, bfgInterstitialTrackingParams trackingParams) {
        // Starts an ACTION_VIEW intent from the interstitial activity; when no app handles it the
        // failure is only logged and the show still ends.
        handleTracking(trackingParams);
        if (!TextUtils.isEmpty(deepLinkURL)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkURL));

            try {
                sender.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                bfgLog.e(TAG, "Deep linking failed for " + mPresentingPlacement + " URL:" + deepLinkURL );
            }
        }
        else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server." );
        }
        clearPresenting();
    }

    @Override
    public void didRequestOpenExternalURL(bfgInterstitialActivity sender, String externalURL, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
        if (!TextUtils.isEmpty(externalURL)) {
            Uri parsed = Uri.parse(externalURL);
            String url = parsed.toString();
            if (bfgUtils.googleAid() != null) {
                url = parsed.buildUpon().appendQueryParameter("google_aid", bfgUtils.googleAid()).toString();
            } else if (bfgUtils.getUniqueIdentifier() != null) {
                url = parsed.buildUpon().appendQueryParameter("android_id", bfgUtils.getUniqueIdentifier()).toString();
            }
            else {
                bfgLog.e(TAG, "Unable to add identifying query parameter to external url." );
            }
            ((bfgManagerInternal)(bfgManager.sharedInstance())).navigateToURL(url, true);
        }
        else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server." );
        }
        clearPresenting();
    }

    @Override
    public void didRequestOpenAppStore(bfgInterstitialActivity sender, String appStoreURL, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
        if (!TextUtils.isEmpty(appStoreURL)) {
            bfgManager.sharedInstance().navigateToURL(appStoreURL);
        }
        else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server." );
        }
        clearPresenting();
    }

    @Override
    public void didRequestOpenSurvey(bfgInterstitialActivity sender, String surveyURL, bfgInterstitialTrackingParams trackingParams) {
        // Appends raveID, BFGUDID, sessionID and androidId, plus one advertising id:
        // googleAdvertisingId with adId when adId is non-empty, otherwise amazonAdvertisingId with
        // amazonAid. The result opens in the in-app web browser.
        handleTracking(trackingParams);
        if (!TextUtils.isEmpty(surveyURL)) {
            String raveID = bfgRave.sharedInstance().currentRaveId();
            String BFGUDID = bfgUtils.bfgUDID();
            String sessionID = ((bfgManagerInternal) bfgManagerInternal.sharedInstance()).playSessionId;
            String androidId = bfgUtils.getUniqueIdentifier();
            String adId = bfgUtils.googleAid();
            String amazonAid = bfgUtils.amazonAid();
            String androidKey = !TextUtils.isEmpty(adId) ? "googleAdvertisingId" : "amazonAdvertisingId";
            Uri surveyURI = Uri.parse(surveyURL).buildUpon().appendQueryParameter("raveID", raveID).
                    appendQueryParameter("BFGUDID", BFGUDID).
                    appendQueryParameter("sessionID", sessionID).
                    appendQueryParameter("androidId", androidId).
                    appendQueryParameter(androidKey, !TextUtils.isEmpty(adId) ? adId : amazonAid).build();
            bfgManager.sharedInstance().showWebBrowser(surveyURI.toString());
        }
        else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server." );
        }
        clearPresenting();
    }

    @Override
    public void didRequestPurchase(bfgInterstitialActivity sender, String productId, bfgInterstitialTrackingParams trackingParams) {
        // The purchase starts only when canStartPurchase accepts the product; either way the show
        // ends.
        handleTracking(trackingParams);
        if (!TextUtils.isEmpty(productId)) {
            if (bfgPurchase.sharedInstance().canStartPurchase(productId)) {
                bfgPurchase.sharedInstance().beginPurchase(productId);
            } else {
                bfgLog.e(TAG, "Unable to start purchase for " + productId);
            }
        }
        else {
            bfgLog.e(TAG, "Unable to purchase with null productId. Bad data in interstitial from server." );
        }
        clearPresenting();
    }

    @Override
    public void didTriggerOverlay(bfgInterstitialActivity sender, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
    }

    @Override
    public void willPerformTransition(bfgInterstitialActivity sender, bfgInterstitialTransitionParam transition) {
        Intent intent = new Intent(sender, TransitionDispatchService.class);
        intent.setData(Uri.parse(transition.id));
        sender.startService(intent);
    }

    /**
     * Reports one transition per intent with a POST. IntentService runs onHandleIntent on its
     * worker thread, one intent at a time, and the token callback below blocks the thread that
     * calls it for up to TRANSITION_EVENT_TIMEOUT_MS while waiting for the result.
     */
    public static class TransitionDispatchService extends IntentService {
        public TransitionDispatchService() {
            super("TransitionDispatchService");
        }

        @Override
        public void onHandleIntent(Intent intent) {
            final String transitionId = intent.getData().toString();
            bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener() {
                @Override
                public void onCompletion(String token) {
                    // Transitions are posted beside the scenario endpoint that bfg_interstitial_service names.
                    String url = bfgSettings.getString("bfg_interstitial_service", DEFAULT_INTERSTITIAL_SERVER_URL).replaceFirst("scenario$", "transitions/") + transitionId + "?user=" + bfgRave.sharedInstance().currentRaveId() + ":raveid&gametoken=" + token + "&timezone=" + TimeZone.getDefault().getID();
                    // The future is both the success and the error listener, so get returns the
                    // body or throws ExecutionException wrapping the Volley error.
                    RequestFuture<String> future = RequestFuture.newFuture();
                    StringRequest request = new StringRequest(Request.Method.POST, url, future, future) {
                        @Override
                        public Map getHeaders() throws AuthFailureError {
                            Map headerMap = new HashMap();
                            headerMap.put("Authorization", "Basic " + Base64.encodeToString("CLIENT_ID:CLIENT_SECRET".getBytes(), Base64.NO_WRAP));
                            return headerMap;
                        }
                    };
                    request.setRetryPolicy(new DefaultRetryPolicy(TRANSITION_EVENT_TIMEOUT_MS, 0, 0f));
                    request.setShouldCache(false);
                    // Uses the shared queue, so initialize must already have run in this process.
                    sSharedInstance.mRequestQueue.add(request);
                    // Every outcome is only logged; the transition is not retried.
                    try {
                        future.get(TRANSITION_EVENT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        bfgLog.e(TAG, "Dispatch for transition " + transitionId + "interrupted");
                    } catch (ExecutionException e) {
                        bfgLog.e(TAG, "Execution exception for dispatch of transition " + transitionId);
                    } catch (TimeoutException e) {
                        bfgLog.e(TAG, "Dispatch of transition " + transitionId + "timed out");
                    }
                }

                @Override
                public void onError(Exception e) {
                    bfgLog.e(TAG, "Dispatch for transition " + transitionId + " failed due to " + e.getMessage());
                }
            });
        }
    }

    @Override
    public boolean isPresenting() {
        return mPresentingPlacement != null;
    }

    @Override
    public void logPlacement(String placement) {
        if (bfgPlacementsInternal.getDebugMode()) {
            bfgPlacementsDebugUI.requestPlacementHandlingUserInput(placement);
        } else {
            if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
                bfgLog.i(TAG, "Not logging placement: Rave modal is currently displaying.");
            } else {
                sSharedInstance.showPlacement(placement, true, null);
            }
        }
    }

    @Override
    public void onResume(Activity activity) {/* Do nothing*/}

    @Override
    public void onPause() {/* Do nothing*/}

    @Override
    public boolean isEnabled() {
        return bfgGameTokenManager.getGameServiceId() != null;
    }

}
