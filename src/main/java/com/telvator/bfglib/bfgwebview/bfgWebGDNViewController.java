/*
 * Activity that shows a promo page from the GDN server in a web view, or closes if it can't.
 * onCreate installs a 10 MiB HTTP response cache. attemptToLoadWeb then builds the dynamic and
 * static URLs with buildFullUrl and starts a hidden web view whose caching client refreshes the
 * cache. It shows the dynamic page if cached, otherwise the static one with the dynamic page
 * loading behind it. A timer closes the activity unless a page verification arrives first.
 * onPageLoadFinishedNotification injects a check script, and ReportPageVerification cancels the
 * timer and either reveals the view through createViews or closes. onDestroy destroys the web
 * views and timer, then resumes the app paused in onInit.
 */
package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles the World Wide Web View GDN.
 * 
 */
public class bfgWebGDNViewController extends bfgActivity implements bfgWebViewClient.OnWebClientInteraction {
    private static final String TAG = "bfgWebGDN";

    /**
     * Name under which the JavaScript interface object is registered; the injected verification
     * script calls methods on this name.
     */
    private static final String NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT = "bfgWebGDNViewControllerInterface";

    private static final String BFG_QUERY_PARAM_APP_STORE = "appStore";
    private static final String BFG_QUERY_PARAM_APP_VERSION = "appVersion";
    private static final String BFG_QUERY_PARAM_COUNTRY_CODE = "countryCode";
    private static final String BFG_QUERY_PARAM_BFGLIB = "bfglib";
    private static final String BFG_QUERY_PARAM_BFGUDID = "bfgudid";
    private static final String BFG_QUERY_PARAM_BUNDLE_ID = "bundleID";
    private static final String BFG_QUERY_PARAM_DEVICE_CARRIER = "deviceCarrier";
    private static final String BFG_QUERY_PARAM_LANGUAGE = "language";
    private static final String BFG_QUERY_PARAM_OS_VERSION = "osVersion";
    private static final String BFG_QUERY_PARAM_API_LEVEL = "apiLevel";
    private static final String BFG_QUERY_PARAM_PLATFORM = "platform";
    private static final String BFG_QUERY_PARAM_RESOLUTION = "resolution";
    private static final String BFG_QUERY_PARAM_USER_ID = "userID";
    private static final String BFG_QUERY_PARAM_DEVICE_BRAND = "deviceBrand";
    private static final String BFG_QUERY_PARAM_DEVICE_MODEL = "deviceModel";

    private ProgressDialog mProgressDialog;
    /**
     * Timeout timer. It is set in attemptToShowGdn and cancelled by cancelLoadingState or
     * onDestroy.
     */
    protected Timer mTimer;

    private String mDynamicGdnUrl;
    private String mStaticGdnUrl;

    /**
     * The page view that is shown; its cache mode is cache-only.
     */
    protected WebView mWebView;
    /**
     * Exists only when the static page is shown; it loads the dynamic page on top.
     */
    protected WebView mBackgroundWebView;
    /**
     * Never added to the layout; it only loads pages so the caching client refreshes the HTTP
     * cache.
     */
    protected WebView mCacheCheckWebView;

    /** The promo (GDN) server, from the setting gdn_serverdomain; its pages' URLs begin with it. */
    static String gdnServerDomain() {
        return bfgSettings.getString("gdn_serverdomain", "https://gdn.games-portal.example");
    }

    /**
     * Appends app, device and user query parameters to the base URL, keeping any query it already
     * has. Example: base "<domain>/static/" becomes
     * "<domain>/static/?appStore=...&appVersion=...&...". isCached looks up the exact URL, so a
     * change in any parameter value, such as language or app version, gives a URL that is not yet
     * cached.
     */
    public static String buildFullUrl(String urlString) {
        Uri uri = Uri.parse(urlString);

        Uri.Builder builder = uri.buildUpon();
        // Lowercased with the default locale.
        builder.appendQueryParameter(BFG_QUERY_PARAM_APP_STORE, bfgPurchase.sharedInstance().getAppstoreName().toLowerCase(Locale.getDefault()));
        builder.appendQueryParameter(BFG_QUERY_PARAM_APP_VERSION, bfgUtils.getAppVersionCode());
        builder.appendQueryParameter(BFG_QUERY_PARAM_COUNTRY_CODE, Locale.getDefault().getCountry());
        // Library version as eight zero-padded hex digits; for example, 255 would give "000000ff".
        builder.appendQueryParameter(BFG_QUERY_PARAM_BFGLIB, String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
        builder.appendQueryParameter(BFG_QUERY_PARAM_BFGUDID, bfgUtils.bfgUDID());
        builder.appendQueryParameter(BFG_QUERY_PARAM_BUNDLE_ID, bfgUtils.getAppIdentifier());
        builder.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_CARRIER, bfgUtils.getDeviceCarrier());
        builder.appendQueryParameter(BFG_QUERY_PARAM_LANGUAGE, bfgUtils.userPreferredLanguage());
        builder.appendQueryParameter(BFG_QUERY_PARAM_OS_VERSION, String.valueOf(Build.VERSION.RELEASE));
        builder.appendQueryParameter(BFG_QUERY_PARAM_API_LEVEL, String.valueOf(Build.VERSION.SDK_INT));
        builder.appendQueryParameter(BFG_QUERY_PARAM_PLATFORM, "android");
        builder.appendQueryParameter(BFG_QUERY_PARAM_RESOLUTION, bfgUtils.getResolution(true));
        builder.appendQueryParameter(BFG_QUERY_PARAM_USER_ID, String.valueOf(bfgManager.sharedInstance().userID()));
        builder.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_BRAND, Build.MANUFACTURER);
        builder.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_MODEL, Build.MODEL);

        bfgLog.debug(TAG, "Built web GDN URL: " + builder.build().toString());

        return builder.build().toString();
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an initialized manager, the activity closes before installing the cache or
        // loading anything.
        if (!bfgManager.isInitialized()) {
            finish();
            return;
        }

        bfgUtils.initialize();

        if (bfgUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        try {
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            File httpCacheDir = new File(getCacheDir(), "http");

            // Installs the cache that bfgCacheWebViewClient and isCached reach through the default
            // ResponseCache; a failure is only logged.
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (IOException e) {
            bfgLog.debug(TAG, "HttpResponseCache not available.");
        }

        // Placeholder layout until attemptToLoadWeb sets a web view or layout as content.
        setContentView(R.layout.web_loading);
        // Must run before loading. It sets windowed mode unless cold starting and pauses the app;
        // onDestroy resumes it.
        this.onInit();
        attemptToShowGdn();
    }

    public void onInit() {
        bfgManager.sharedInstance().setWindowed(! bfgManager.sharedInstance().isColdStarting());
        bfgManager.pauseApp();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Seconds since the epoch.
        long lastShownTs = new Date().getTime() / 1000;
        bfgSettings.set("dashboard_last_shown_dtm", lastShownTs);
    }

    public void attemptToShowGdn() {
        if (attemptToLoadWeb()) {
            try {
                int id = bfgUtils.getResourceId(this, "layout", "centered_progress_layout");
                // Indeterminate, non-cancelable dialog whose content is swapped for the centered
                // progress layout.
                mProgressDialog = ProgressDialog.show(this, null, null, true, false);
                mProgressDialog.setContentView(id);
            } catch (Exception e) {
                // If the progress dialog fails, just don't show anything.
            }

            String sWebGdnTimeOut;
            if ("bfg_gdn" != null) {
                // Timeout in milliseconds from the "gdnt" setting, defaulting to 6000 (6 s); a
                // non-numeric value falls back to 6000 below.
                sWebGdnTimeOut = (String) bfgSettings.get("gdnt", "6000");
            } else {
                sWebGdnTimeOut = "6000";
            }

            int webGdnTimeOut;
            try {
                webGdnTimeOut = Integer.parseInt(sWebGdnTimeOut);
            } catch (NumberFormatException ex) {
                webGdnTimeOut = Integer.parseInt("6000");
            }

            mTimer = new Timer();
            // Runs on the timer's thread. It fires only if cancelLoadingState has not cancelled
            // the timer first, which happens when a page verification is reported.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    bfgLog.debug(TAG, "Web GDN has timed out.");

                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    bfgReporting.sharedInstance().recordGDNNotShown();
                    bfgWebGDNViewController.this.finish();
                }
            }, webGdnTimeOut);

        } else {
            finish();
        }
    }

    @SuppressWarnings("JavascriptInterface")
    @SuppressLint("NewApi")
    public boolean attemptToLoadWeb() {
        // Any exception returns false, and attemptToShowGdn then finishes the activity.
        try {
            bfgWebViewClient webViewClient = new bfgWebViewClient(this);

            mWebView = new WebView(this);
            mWebView.setWebViewClient(webViewClient);
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // Cache-only, so the shown view never goes to the network; hence the isCached checks
            // before a URL is chosen.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(bfgWebGDNViewController.this, mWebView), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);

            mStaticGdnUrl = buildFullUrl(gdnServerDomain() + "/static/");

            mDynamicGdnUrl = buildFullUrl(gdnServerDomain() + "/");

            // Fills the HTTP cache that isCached reads, dynamic page first and then the static one,
            // so a page fetched now shows on a later open.
            bfgCacheWebViewClient cacheWebViewClient = new bfgCacheWebViewClient();
            cacheWebViewClient.setGDNStaticUrl(mStaticGdnUrl);
            cacheWebViewClient.setGDNDynamicUrl(mDynamicGdnUrl);
            mCacheCheckWebView = new WebView(this);
            mCacheCheckWebView.setWebViewClient(cacheWebViewClient);
            mCacheCheckWebView.getSettings().setJavaScriptEnabled(true);
            // loadUrl returns at once, so the isCached checks below see what earlier loads stored,
            // not this one.
            mCacheCheckWebView.loadUrl(mDynamicGdnUrl);

            if (isCached(mDynamicGdnUrl)) {
                bfgLog.debug(TAG, "Page is cached");
                mWebView.loadUrl(mDynamicGdnUrl);
                setContentView(mWebView);
            } else if (isCached(mStaticGdnUrl)) { // if the dynamic page isn't in the cache, load the static.
                bfgLog.debug(TAG, "We are using the static_gdn");
                mWebView.loadUrl(mStaticGdnUrl);

                // add the static and dynamic gdn to a view together so they load simultaneously
                RelativeLayout rl = new RelativeLayout(this);
                ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rl.addView(mWebView, lp);

                mBackgroundWebView = new WebView(this);
                // Shares the same client, so its page-finished and error callbacks also reach this
                // activity.
                mBackgroundWebView.setWebViewClient(webViewClient);
                mBackgroundWebView.setVisibility(View.INVISIBLE);
                mBackgroundWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mBackgroundWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                } else {
                    //noinspection deprecation
                    mBackgroundWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                }
                mBackgroundWebView.getSettings().setJavaScriptEnabled(true);
                mBackgroundWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(bfgWebGDNViewController.this, mBackgroundWebView), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);
                mBackgroundWebView.loadUrl(mDynamicGdnUrl);
                rl.addView(mBackgroundWebView, lp);
                setContentView(rl);
            } else { // If neither the static nor the dynamic gdn is cached, don't load anything.
                bfgLog.debug(TAG, "Nothing is cached");
                bfgReporting.sharedInstance().recordGDNNotShown();
                finish();
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Sends a cache-only request and returns true only if the response stream opens. Every
     * exception, a cache miss included, yields false, and the connection is always disconnected.
     */
    private boolean isCached(String url) {
        bfgLog.debug(TAG, "isCached() called with: url = [" + url + "]");
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.addRequestProperty("Cache-Control", "only-if-cached");
            urlConnection.setUseCaches(true);
            urlConnection.connect();
            // Only whether the stream opens matters, so it is closed unread.
            urlConnection.getInputStream().close();
            return true;
        } catch (FileNotFoundException e) {
            // cache miss
            bfgLog.debug(TAG, "isCached() FileNotFoundException. Not cached.");
        } catch (Exception e) {
            e.printStackTrace();
            bfgLog.e(TAG, "isCached() Exception: " + e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return false;
    }

    /**
     * Runs only after a page has been verified. It injects script that marks the continue button
     * active when cold starting, with a blue background, or the resume button otherwise.
     */
    protected void createViews(WebView view) {
        bfgLog.debug(TAG, "GDN page load succeeded.  Web view controller displaying web view.");

        bfgLog.debug(TAG, "Injecting Javascript to select button.");

        if (bfgManager.sharedInstance().isColdStarting()) {
            view.loadUrl("javascript:$('#btn-resume').removeClass('active');");
            view.loadUrl("javascript:$('#btn-continue').addClass('active');");
            view.setBackgroundColor(bfgUtils.getColorFromRes("bfgbluegdn"));
        } else {
            view.loadUrl("javascript:$('#btn-continue').removeClass('active');");
            view.loadUrl("javascript:$('#btn-resume').addClass('active');");
        }

        // if the background webview loaded, it replaces the static one.
        if (view == mBackgroundWebView) {
            // analytics
            mWebView.setVisibility(View.GONE);
            // Stops the hidden static page so the dynamic view alone is shown.
            mWebView.stopLoading();
            mWebView.removeAllViews();
            bfgReporting.sharedInstance().recordGDNDynamicShown();
        }

        view.setVisibility(View.VISIBLE);

        // analytics
        if (mWebView.getVisibility() == View.VISIBLE) {
            String originalUrl = mWebView.getOriginalUrl();
            if (originalUrl != null) {
                if (originalUrl.equalsIgnoreCase(mStaticGdnUrl)) {
                    // Each show is recorded only when removeDuplicateActivity returns false.
                    if (!bfgManager.removeDuplicateActivity(this)) {
                        bfgReporting.sharedInstance().recordGDNStaticShown();
                    }
                    bfgLog.d(TAG, "BFG SDK - Showing static GDN.");
                } else if (originalUrl.equals(mDynamicGdnUrl)) {
                    if (!bfgManager.removeDuplicateActivity(this)) {
                        bfgReporting.sharedInstance().recordGDNDynamicShown();
                    }
                    bfgLog.d(TAG, "BFG SDK - Showing dynamic GDN.");
                }
            } else {
                bfgLog.d(TAG, "BFG SDK - Invalid GDN web view loaded");
            }
        }
    }

    /**
     * Called before the activity is destroyed.
     * Releases all held resources and restores the application.
     * 
     * @see android.app.Activity#onDestroy()
     */
    public void onDestroy() {
        super.onDestroy();

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }

        if (mBackgroundWebView != null) {
            mBackgroundWebView.stopLoading();
            mBackgroundWebView.removeAllViews();
            mBackgroundWebView.destroy();
            mBackgroundWebView = null;
        }

        if (mCacheCheckWebView != null) {
            mCacheCheckWebView.stopLoading();
            mCacheCheckWebView.removeAllViews();
            mCacheCheckWebView.destroy();
            mCacheCheckWebView = null;
        }

        // Stops the timeout so it can't finish the activity after destruction.
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }

        bfgManager bfg = bfgManager.sharedInstance();
        // A continue message is sent only when a top-most view controller exists; the cast expects
        // the shared manager to be a bfgManagerInternal.
        if (bfg != null && bfg.getTopMostViewController() != null) {
            ((bfgManagerInternal) bfg).sendContinueMessage();
        }
        bfgManager.resumeApp();
        // Clears the placement suppression.
        bfgPlacements.sharedInstance().setSuppressPlacement(false);
    }

    /**
     * Represents callback from timer indicating that web view page load has timed out
     * and that the activity should be closed.
     */
    public void onTimerFinishedNotification() {
        bfgLog.debug(TAG, "WebView page load or verification timed out.");

        cancelLoadingState();
        bfgReporting.sharedInstance().recordGDNNotShown();
        finish();
    }

    /**
     * Cancels and cleans up the web view from its loading state, if applicable.
     */
    void cancelLoadingState() {
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
    * Sets up JavaScript injection to run once the web page has finished loading.
    * @see bfgWebViewClient.OnWebClientInteraction#onPageLoadFinishedNotification(WebView)
     */
    public void onPageLoadFinishedNotification(WebView view) {
        bfgLog.debug(TAG, "Page load completed.  Injecting Javascript to verify page.");

        // The script calls ReportPageValid if the page has an element with class gdn-webview, and
        // ReportPageInvalid otherwise.
        view.loadUrl("javascript:"
                + "(document.getElementsByClassName('gdn-webview').length != 0)"
                + " ? "
                + NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT + ".ReportPageValid()"
                + ": "
                + NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT + ".ReportPageInvalid()");
    }

    /**
     * Represents callback from web view indicating that the page failed to load.
     */
    public void onReceivedError(WebView view) {
        onPageLoadFailure(view);
    }

    /**
     * Represents callback from web view indicating that the activity should be closed.
     */
    public void onWebViewRequestsClose() {
        bfgLog.debug(TAG, "Web view controller handling web-view-initiated shut down request.");
        finish();
    }

    /**
     * Closes the activity on page load failure, unless the failing web view is the background web view.
     */
    void onPageLoadFailure(WebView view) {
        bfgLog.debug(TAG, "Web view controller handling page load failure.");

        // Failures in the background view are ignored, so the static page stays up when the
        // dynamic load fails.
        if (mBackgroundWebView != view) {
            finish();
        }
    }

    /**
     * Indicates non-bfg hosted page loaded and closes the activity, unless it was the background web view.
     */
    void onInvalidPageLoaded(WebView view) {
        bfgLog.debug(TAG, "Web view controller handling invalid page loaded.");

        if (mBackgroundWebView != view) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back closes this activity and then all library activities.
        bfgManager.closeAllActivities();
    }

    /**
     * Called from the javascript verification injection after the page has completed loading.
     * @param isValid True if bfg hosted page has loaded, otherwise false.
     * @param webView WebView from which the business logic should be run.
     */
    final void ReportPageVerification(final boolean isValid, final WebView webView) {
        // The work is posted to the UI thread because it touches web views and the progress
        // dialog.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String successFail = (isValid) ? "(SUCCESS)" : "(FAILURE)";

                bfgLog.debug(TAG, "ReportPageVerification called. " + successFail);

                // Runs for both results, so the timer can't finish the activity after a valid page
                // is shown or report a not-shown after an invalid one.
                cancelLoadingState();

                if (isValid) {
                    createViews(webView);

                    String sdkReadyString = "javascript:sdkReady();";
                    // sdkReady is called only after createViews has set the button state and
                    // visibility.
                    webView.loadUrl(sdkReadyString);
                } else {
                    onInvalidPageLoaded(webView);
                }
            }
        });
    }
}
