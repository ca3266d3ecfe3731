/*
 * Serves web view page requests through the installed HTTP response cache and reports how the two
 * promo page loads went. For each http(s) request it first reads an ETag from the cache alone,
 * then revalidates with If-None-Match. On a 304 it reopens the connection in cache-only mode and
 * hands the stored copy to the web view, unzipped on Lollipop and later. Page finishes are
 * counted: the first also loads the static page, and the first and second each call sdkReady in
 * the page. The static and dynamic URLs are static fields, so all instances share them.
 */
package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.net.http.HttpResponseCache;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class bfgCacheWebViewClient extends WebViewClient {

    private static final String TAG = "bfgCacheWebViewClient";

    /**
     * Counts onPageFinished calls; only the values 1 and 2 trigger any work.
     */
    public int timesLoaded = 0;
    /**
     * Static, so the last value set through either setter on any instance applies to all
     * instances.
     */
    private static String sGdnDynamicUrl = "", sGdnStaticUrl = "";

    public void setGDNStaticUrl(String url) {
        sGdnStaticUrl = url;
    }

    public void setGDNDynamicUrl(String url) {
        sGdnDynamicUrl = url;
    }

    public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
        bfgLog.e(TAG, "Page Load Error.  Code: " + Integer.toString(errorCode) + "  Description: " + description + "  URL: " + failingUrl);
    }

    /**
     * Cancelling the handler makes the web view abort the load instead of going on past the
     * certificate error.
     */
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        bfgLog.e(TAG, "Page Load Error.  Ssl Error");
        if (handler != null)
            handler.cancel();
    }

    public void onPageFinished(WebView view, String url) {
        timesLoaded++;
        // Writes buffered cache entries to storage, so pages fetched during this load can be found
        // by later cache-only checks.
        HttpResponseCache.getInstalled().flush();
        // Trace: the first finish sets timesLoaded to 1, runs sdkReady, starts the static page and
        // records its URL, then falls into case 2 and runs sdkReady again. When that static page
        // finishes, timesLoaded is 2 and only sdkReady runs. Third and later finishes do nothing.
        switch (timesLoaded) {
            case 1: // first load: also load the static GDN page, then fall through to notify again
                view.loadUrl("javascript:sdkReady();");
                String staticUrl = bfgWebGDNViewController.buildFullUrl(bfgWebGDNViewController.gdnServerDomain() + "/static/");
                view.loadUrl(staticUrl);
                setGDNStaticUrl(staticUrl);
            case 2:
                view.loadUrl("javascript:sdkReady();");
                break;
            default:
                break;
        }
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }

    @SuppressLint("NewApi")
    public WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {
        // Other schemes, such as javascript: and data:, fall through to the null return, so the
        // web view handles them itself.
        if (urlString.startsWith("http://") || urlString.startsWith("https://")) {
            ResponseCache responseCache = ResponseCache.getDefault();
            // With no default ResponseCache installed, the method also returns null and the web
            // view fetches the page normally.
            if (responseCache != null) {
                bfgLog.debug(TAG, "Reloading Cached Page " + urlString);

                String eTag = null;
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // only-if-cached keeps this first connection off the network. Reading a header
                    // below sends the request, and eTag stays null if no cached entry supplies
                    // one.
                    urlConnection.addRequestProperty("Cache-Control", "only-if-cached");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        urlConnection.addRequestProperty("Accept-Encoding", "gzip");
                    }
                    urlConnection.setUseCaches(true);
                    eTag = urlConnection.getHeaderField("Etag");
                } catch (Exception e) {
                    bfgLog.debug(TAG, "Could not load Cached page " + e);
                } finally {
                    if (urlConnection != null) {
                        // This connection is only used for headers, so it is closed before the
                        // revalidating request.
                        urlConnection.disconnect();
                    }
                }

                // While this flag is true, the finally block disconnects. It is cleared only once
                // a connection whose stream will be returned is ready.
                boolean asyncUpdateHasOccurred = true;
                try {
                    urlConnection = null;
                    URL url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // With a stored ETag the server can answer 304 Not Modified, and the cached
                    // copy is then read back below; an empty tag is not sent.
                    if (eTag != null && !eTag.isEmpty()) {
                        urlConnection.addRequestProperty("If-None-Match", eTag);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        urlConnection.addRequestProperty("Accept-Encoding", "gzip");
                    }
                    urlConnection.setUseCaches(true);

                    // URLs are compared ignoring case, and only the two recorded promo URLs are
                    // reported.
                    if (urlString.equalsIgnoreCase(sGdnStaticUrl)) {
                        bfgReporting.sharedInstance().setStaticInProgress();
                    } else if (urlString.equalsIgnoreCase(sGdnDynamicUrl)) {
                        bfgReporting.sharedInstance().setDynamicInProgress();
                    }

                    // This is to trigger a "cache hit" if it exists.
                    // If no changes have been made, this will trigger
                    // an HTTPResponseCache  "Hit". If there have been
                    // changes made, it will bring in the new file and
                    // update the cache.
                    String contentType = urlConnection.getContentType();

                    // A separate try, so a failure to read the code skips only the reporting and
                    // not the page.
                    try {
                        if (urlString.equalsIgnoreCase(sGdnStaticUrl)) {
                            bfgReporting.sharedInstance().setGDNStaticResponseCode(urlConnection.getResponseCode());
                        } else if (urlString.equalsIgnoreCase(sGdnDynamicUrl)) {
                            bfgReporting.sharedInstance().setGDNDynamicResponseCode(urlConnection.getResponseCode());
                        }
                    } catch (IOException exception) {
                        // Response code unavailable; reporting is skipped.
                    }
                    // A 304 response has no body, so it is closed and replaced by a cache-only
                    // connection. Content type and stream then come from the stored copy.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        urlConnection.disconnect();
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.addRequestProperty("Cache-Control", "only-if-cached");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            urlConnection.addRequestProperty("Accept-Encoding", "gzip");
                        }
                        urlConnection.setUseCaches(true);
                        contentType = urlConnection.getContentType();
                    }
                    // The connection stays open for the stream handed to the web view.
                    asyncUpdateHasOccurred = false;

                    // gzip was requested explicitly only on Lollipop and later, so only there is
                    // the body unzipped, and only when Content-Encoding says gzip.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        InputStream inputStream = urlConnection.getInputStream();
                        String encoding = urlConnection.getHeaderField("Content-Encoding");
                        if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                            inputStream  = new BufferedInputStream (new GZIPInputStream(inputStream));
                        }
                        // The charset is always given as UTF-8, whatever the server declared.
                        return new WebResourceResponse(contentType, "UTF-8", inputStream);
                    } else {
                        return new WebResourceResponse(contentType, "UTF-8", urlConnection.getInputStream());
                    }
                } catch (Exception e) {
                    bfgLog.debug(TAG, "Could not load Cached page " + e);
                    asyncUpdateHasOccurred = true;
                    // Any failure returns an empty response with a null stream rather than null,
                    // so the web view uses this result instead of fetching the URL itself.
                    return new WebResourceResponse("", "", null);
                } finally {
                    // True only on the failure path, so the connection backing a returned stream
                    // is left open.
                    if (asyncUpdateHasOccurred) {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            }
        }
        return null;
    }
}
