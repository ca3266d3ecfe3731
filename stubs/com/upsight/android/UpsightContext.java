// Stand-in for the Upsight Android SDK: com.upsight.android.UpsightContext.
package com.upsight.android;

import android.content.Context;
import android.content.ContextWrapper;

import com.upsight.android.analytics.provider.UpsightSessionContext;

public class UpsightContext extends ContextWrapper implements UpsightSessionContext {

    UpsightContext(Context base) {
        super(base);
    }
}
