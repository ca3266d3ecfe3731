// Stand-in for the Upsight Android SDK: com.upsight.android.Upsight.
package com.upsight.android;

import android.content.Context;

public class Upsight {

    public static UpsightContext createContext(Context context) {
        return new UpsightContext(context.getApplicationContext());
    }
}
