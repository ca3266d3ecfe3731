// Stand-in for Firebase Cloud Messaging: com.google.firebase.messaging.RemoteMessage.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;
    private final String collapseKey;

    public RemoteMessage(Map<String, String> data, String collapseKey) {
        // Null data stays null here, so getData can return null; the library's getData gives an
        // empty map instead.
        this.data = data == null ? null : Collections.unmodifiableMap(new HashMap<String, String>(data));
        this.collapseKey = collapseKey;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getCollapseKey() {
        return collapseKey;
    }
}
