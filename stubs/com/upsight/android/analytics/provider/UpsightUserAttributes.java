// Stand-in for the Upsight Android SDK: com.upsight.android.analytics.provider.UpsightUserAttributes.
// Attributes travel with the events sent to the analytics server, which is not reachable here, so
// they go nowhere.
package com.upsight.android.analytics.provider;

public final class UpsightUserAttributes {

    public static void put(UpsightSessionContext context, String key, String value) {
    }
}
