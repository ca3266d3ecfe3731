// Stand-in for the Tune (HasOffers) attribution SDK: com.tune.TuneListener.
package com.tune;

import org.json.JSONObject;

public interface TuneListener {

    void enqueuedActionWithRefId(String refId);

    void enqueuedRequest(String url, JSONObject postData);

    void didSucceedWithData(JSONObject data);

    void didFailWithError(JSONObject error);
}
