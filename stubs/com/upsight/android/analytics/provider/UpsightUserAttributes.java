// Stand-in for the Upsight Android SDK: com.upsight.android.analytics.provider.UpsightUserAttributes.
// Attributes are kept per session context for the events it sends; no analytics server is
// reachable here, so they go no further.
package com.upsight.android.analytics.provider;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class UpsightUserAttributes {

    private static final Map<UpsightSessionContext, Map<String, String>> sAttributes =
            new WeakHashMap<UpsightSessionContext, Map<String, String>>();

    public static synchronized void put(UpsightSessionContext context, String key, String value) {
        Map<String, String> attributes = sAttributes.get(context);
        if (attributes == null) {
            attributes = new HashMap<String, String>();
            sAttributes.put(context, attributes);
        }
        attributes.put(key, value);
    }
}
