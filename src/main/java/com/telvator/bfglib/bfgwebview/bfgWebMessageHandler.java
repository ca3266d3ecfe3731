package com.telvator.bfglib.bfgwebview;

import android.net.Uri;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Turns the SDK message URLs that a bfg web page loads into actions. A message URL has the scheme
 * "bfgsdk"; its host names the action: bfgsdk://close asks the hosting view to close. Every other
 * URL is left to the web view.
 */
public class bfgWebMessageHandler {
    private static final String TAG = "bfgWebMessageHandler";

    private static final String SDK_SCHEME = "bfgsdk";
    private static final String ACTION_CLOSE = "close";

    private final bfgWebViewClient.OnWebClientInteraction mListener;

    public bfgWebMessageHandler(bfgWebViewClient.OnWebClientInteraction listener) {
        mListener = listener;
    }

    /**
     * @return true when url is an SDK message (handled here, even if its action is unknown), false
     * when the web view should load it.
     */
    public boolean handleMessage(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // A URL with no scheme gives a null scheme, which equalsIgnoreCase rejects, so such a URL
        // is loaded normally.
        if (!SDK_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return false;
        }

        // The host is null for "bfgsdk:close" written without "//", and that case is logged as
        // unknown.
        String action = uri.getHost();
        if (ACTION_CLOSE.equalsIgnoreCase(action)) {
            mListener.onWebViewRequestsClose();
        } else {
            bfgLog.e(TAG, "Unknown web message: " + url);
        }
        // Returns true for unknown actions too, so the web view never tries to load a bfgsdk URL.
        return true;
    }
}
