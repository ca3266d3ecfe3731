package com.telvator.bfglib.bfgwebview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The object that bfgWebGDNViewController exposes to the GDN page's JavaScript. The page
 * verification script calls ReportPageValid or ReportPageInvalid, which report back for the web
 * view this object was added to.
 */
public class bfgControllerInterfaceForJavaScript {
    private final bfgWebGDNViewController mController;
    private final WebView mWebView;

    public bfgControllerInterfaceForJavaScript(bfgWebGDNViewController controller, WebView webView) {
        mController = controller;
        mWebView = webView;
    }

    @JavascriptInterface
    public void ReportPageValid() {
        // Calls arrive on the web view's JavaScript bridge thread, not the UI thread.
        mController.ReportPageVerification(true, mWebView);
    }

    @JavascriptInterface
    public void ReportPageInvalid() {
        mController.ReportPageVerification(false, mWebView);
    }
}
