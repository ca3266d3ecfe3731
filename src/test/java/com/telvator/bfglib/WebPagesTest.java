package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quanevo.bfg.placeholder.BFGGameBridge;
import com.quanevo.bfg.placeholder.GameActivity;
import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgwebview.bfgControllerInterfaceForJavaScript;
import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The terms page the engine asks for, opened in bfgWebBrowser; the cross-promo page. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Test
    public void termsOpenInTheWebBrowser() throws Exception {
        BfgTestSupport.freshInstall();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        BfgTestSupport.startSdk(game);
        shadowOf(game).clearNextStartedActivities();

        BFGGameBridge.showTerms();
        shadowOf(Looper.getMainLooper()).idle();

        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(bfgWebBrowser.class.getName(), browser.getComponent().getClassName());
        String terms = browser.getStringExtra(bfgWebBrowser.START_URL_EXTRA_KEY);
        // Only the path is compared, so the host taken from settings may vary.
        assertEquals("/company/terms.html", android.net.Uri.parse(terms).getPath());
        // created only: its loading indicator polls the page until it has loaded, which no page does here
        bfgWebBrowser page = Robolectric.buildActivity(bfgWebBrowser.class, browser).create().get();
        // 5001 is the id bfgWebBrowser gives its web view. The lookup returns null if that value
        // changes.
        WebView view = page.findViewById(5001); // bfgWebBrowser.WEB_VIEW
        assertEquals(terms, shadowOf(view).getLastLoadedUrl());
    }

    private static bfgWebGDNViewController openMoreGames(GameActivity game) {
        bfgManager.sharedInstance().showMoreGames();
        // The controller is built from the very intent showMoreGames started, as the system would
        // launch it.
        return Robolectric.buildActivity(bfgWebGDNViewController.class, shadowOf(game).getNextStartedActivity()).create().get();
    }

    @Test
    public void moreGamesShowsTheCachedPromoPageOnceItsScriptReportsItValid() throws Exception {
        // the cross-promo server, with the HTTP cache in front of it (Robolectric's HttpResponseCache
        // stores nothing): a request only a cache may answer gets a page served before, else 504
        Set<String> served = ConcurrentHashMap.newKeySet();
        // Only requests that went to the network are recorded, so a reply answered from cache
        // leaves this list unchanged.
        List<String> network = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to form the host.
        HttpServer gdn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gdn.createContext("/", exchange -> {
            String url = exchange.getRequestURI().toString();
            // String.valueOf turns a missing header into "null", so contains never sees a null.
            boolean cacheOnly = String.valueOf(exchange.getRequestHeaders().getFirst("Cache-Control")).contains("only-if-cached");
            if (cacheOnly && !served.contains(url)) {
                // A 504 with length -1 sends no body. This is how a cache-only request for a page
                // never served is refused.
                exchange.sendResponseHeaders(504, -1);
            } else {
                if (!cacheOnly) {
                    network.add(url);
                }
                // From here on, this URL counts as cached for any later cache-only request.
                served.add(url);
                byte[] page = ("<div class=\"gdn-webview\">" + exchange.getRequestURI().getPath() + "</div>").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            }
            exchange.close();
        });
        gdn.start();
        String gdnHost = "http://127.0.0.1:" + gdn.getAddress().getPort();
        BfgTestSupport.freshInstall("gdn_serverdomain", gdnHost);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        BfgTestSupport.startSdk(game);
        shadowOf(game).clearNextStartedActivities();
        // The URL is built the same way the controller builds it, to compare against the web
        // view's last load.
        String pageUrl = bfgWebGDNViewController.buildFullUrl(gdnHost + "/");

        // first open: nothing cached, nothing shown; the controller's caching web view fetches the
        // page, its client answering the request as the web view engine (absent here) would ask it
        bfgWebGDNViewController first = openMoreGames(game);
        // With nothing cached, the controller finishes at once and shows nothing.
        assertTrue(first.isFinishing());
        // The private field is read by its name, so renaming the field breaks this line.
        WebView filler = ReflectionHelpers.getField(first, "mCacheCheckWebView");
        // The body must be read to the end so the request completes and the URL lands in served.
        try (InputStream page = shadowOf(filler).getWebViewClient().shouldInterceptRequest(filler, shadowOf(filler).getLastLoadedUrl()).getData()) {
            page.readAllBytes();
        }

        // On the second open the page is cached, so the controller stays and shows its web view.
        bfgWebGDNViewController promo = openMoreGames(game);
        WebView view = (WebView) ((ViewGroup) promo.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(pageUrl, shadowOf(view).getLastLoadedUrl());
        // the page shown is read from the cache: the server sees no further network request
        List<String> fetched = List.copyOf(network);
        // After the snapshot, a second fetch of the page must leave network unchanged, proving it
        // came from the cache.
        try (InputStream page = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, pageUrl).getData()) {
            page.readAllBytes();
        }
        assertEquals(fetched, network);
        // the page's verification script finds its gdn-webview element
        ((bfgControllerInterfaceForJavaScript) shadowOf(view).getJavascriptInterface("bfgWebGDNViewControllerInterface")).ReportPageValid();

        assertEquals(View.VISIBLE, view.getVisibility());
        // After the page reports valid, the controller's last load is the sdkReady call.
        assertEquals("javascript:sdkReady();", shadowOf(view).getLastLoadedUrl());
        assertFalse(promo.isFinishing());
        gdn.stop(0);
    }
}
