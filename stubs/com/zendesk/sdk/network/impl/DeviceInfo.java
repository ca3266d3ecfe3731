// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.sdk.network.impl.DeviceInfo.
package com.zendesk.sdk.network.impl;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /** The device facts a ticket carries as metadata. */
    public Map<String, String> getDeviceInfoAsMapForMetaData() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Map<String, String> info = new HashMap<String, String>();
        info.put("device_os", Build.VERSION.RELEASE);
        info.put("device_api", String.valueOf(Build.VERSION.SDK_INT));
        info.put("device_model", Build.MODEL);
        info.put("device_name", Build.DEVICE);
        info.put("device_manufacturer", Build.MANUFACTURER);
        info.put("device_screen", metrics.widthPixels + "x" + metrics.heightPixels);
        return info;
    }
}
