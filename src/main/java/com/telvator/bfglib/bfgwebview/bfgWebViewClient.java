/*
 * WebViewClient that reports page finish and load errors to an OnWebClientInteraction listener and
 * passes navigations and failing URLs to bfgWebMessageHandler. When a response cache is installed,
 * http and https requests are fetched with HttpURLConnection and caching turned on, so pages can
 * be served from that cache. SSL errors always cancel the load and are reported as errors.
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

import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ResponseCache;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class bfgWebViewClient extends WebViewClient {
    private final static String TAG = "bfgWebViewClient";
    /**
     * Used without a null check in onPageFinished and onReceivedSslError, so it must be set before
     * pages load.
     */
    private OnWebClientInteraction mListener;

    public interface OnWebClientInteraction {
        void onPageLoadFinishedNotification(WebView view);

        void onReceivedError(WebView view);

        void onWebViewRequestsClose();
    }

    public bfgWebViewClient(OnWebClientInteraction listener) {
        super();
        mListener = listener;
    }

    public void setOnWebClientInteractionListener(OnWebClientInteraction listener) {
        mListener = listener;
    }

    @SuppressLint("NewApi")
    @Override
    public void onPageFinished(WebView view, String url) {
        mListener.onPageLoadFinishedNotification(view);
        // HttpResponseCache needs API 14 or later; flushing writes buffered cache entries to
        // storage after each page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                cache.flush();
            }
        }
        bfgLog.d(TAG, "Finished Loading Cached Page");
    }

    @Override
    public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
        final bfgWebMessageHandler msgHandler = new bfgWebMessageHandler(mListener);
        // A failing URL that the message handler treats as a message is absorbed; any other
        // failure is logged and reported to the listener.
        if (!msgHandler.handleMessage(failingUrl)) {
            bfgLog.e(TAG, "Page Load Error.  Code: " + Integer.toString(errorCode) + "  Description: " + description + "  URL: " + failingUrl);
            mListener.onReceivedError(view);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        bfgLog.e(TAG, "Page Load Error.  Ssl Error");
        if (handler != null) {
            // Cancelling stops the load instead of continuing past the certificate error.
            handler.cancel();
        }
        mListener.onReceivedError(view);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        final bfgWebMessageHandler msgHandler = new bfgWebMessageHandler(mListener);
        // Returning true stops the WebView from loading the URL itself, so handled message URLs
        // never navigate.
        return msgHandler.handleMessage(url);
    }

    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Returning null lets the WebView load the request normally, which happens for non-http
        // schemes or when no default ResponseCache exists.
        if ((!url.startsWith("http://") && !url.startsWith("https://")) || ResponseCache.getDefault() == null) {
            return null;
        }

        // The charset is always reported as UTF-8, whatever the response declares.
        final String retStr = "UTF-8";
        HttpURLConnection connection = null;
        boolean needsDisconnect = true;

        try {
            connection = (HttpURLConnection) (new URL(url).openConnection());
            // Requests to the GDN server are asked to be served from the cache only.
            if (url.contains(bfgWebGDNViewController.gdnServerDomain() + "/")) {
                connection.addRequestProperty("Cache-Control", "only-if-cached");
            }

            if (Build.VERSION.SDK_INT >= 21) {
                // When gzip is requested explicitly, HttpURLConnection does not decompress the
                // body, which is why the stream is wrapped below.
                connection.addRequestProperty("Accept-Encoding", "gzip");
            }

            connection.setUseCaches(true);
            connection.connect();
            String mimeType = connection.getContentType();
            // Once connect and getContentType succeed, the connection stays open because the
            // returned response reads from its stream, so finally must not disconnect.
            needsDisconnect = false;

            if (Build.VERSION.SDK_INT >= 21) {
                InputStream is = connection.getInputStream();
                String encoding = connection.getHeaderField("Content-Encoding");
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    is = new BufferedInputStream(new GZIPInputStream(is));
                }
                return (new WebResourceResponse(mimeType, retStr, is));
            }
            return (new WebResourceResponse(mimeType, retStr, connection.getInputStream()));

        } catch (FileNotFoundException e) {
            bfgLog.debug(TAG, "Url not found or not in cache! URL: " + url);
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (needsDisconnect && connection != null) {
                connection.disconnect();
            }
        }
        // Any caught failure ends up here, and the WebView falls back to loading the URL itself.
        return null;
    }
}
