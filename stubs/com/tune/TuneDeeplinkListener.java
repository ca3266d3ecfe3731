// Stand-in for the Tune (HasOffers) attribution SDK: com.tune.TuneDeeplinkListener.
package com.tune;

public interface TuneDeeplinkListener {

    void didReceiveDeeplink(String deeplink);

    void didFailDeeplink(String error);
}
