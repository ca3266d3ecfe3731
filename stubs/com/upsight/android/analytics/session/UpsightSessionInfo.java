// Stand-in for the Upsight Android SDK: com.upsight.android.analytics.session.UpsightSessionInfo.
package com.upsight.android.analytics.session;

public final class UpsightSessionInfo {
}
