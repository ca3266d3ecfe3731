package co.midalor.sdk.connect;

import co.midalor.sdk.RaveException;

import java.util.List;

/**
 * Receives the end of a plugin share: the ids of the requests made and of the users they went to.
 */
public interface RaveConnectPluginShareRequestsListener {

    /**
     * Check exception before reading either list.
     */
    public void onComplete(List<String> requestIds, List<String> userIds, RaveException exception);
}
