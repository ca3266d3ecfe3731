// Stand-in for the Upsight Android SDK: com.upsight.android.analytics.provider.UpsightSessionContext.
package com.upsight.android.analytics.provider;

public interface UpsightSessionContext {
}
