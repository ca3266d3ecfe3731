package com.telvator.bfglib.deeplinking;

/**
 * Receives the deferred deep link (or the error in retrieving it) that bfgDeferredDeepLinkTracker
 * delivers while an activity is resumed.
 */
public interface bfgDeferredDeepLinkListener {
    /**
     * Both outcomes, the link and a retrieval error, arrive through this one method.
     */
    void didReceiveDeferredDeepLink(String dlURL, String bfgdlError, int requestProvider, long timeSinceProviderLaunchInMillis);
}
