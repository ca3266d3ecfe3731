package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.quanevo.bfg.placeholder.BFGGameBridge;
import com.quanevo.bfg.placeholder.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the terms page the engine asks for, opened in bfgWebBrowser. */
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
        assertEquals("/company/terms.html", android.net.Uri.parse(terms).getPath());
        // created only: its loading indicator polls the page until it has loaded, which no page does here
        bfgWebBrowser page = Robolectric.buildActivity(bfgWebBrowser.class, browser).create().get();
        WebView view = page.findViewById(5001); // bfgWebBrowser.WEB_VIEW
        assertEquals(terms, shadowOf(view).getLastLoadedUrl());
    }
}
