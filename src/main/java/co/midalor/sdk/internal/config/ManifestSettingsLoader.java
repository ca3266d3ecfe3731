package co.midalor.sdk.internal.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import co.midalor.sdk.RaveSettings;

/**
 * Loads settings from the application's meta-data in AndroidManifest.xml. Only meta-data named
 * like a known setting (for example "RaveSettings.General.ApplicationID") is taken; other
 * libraries' entries are left alone.
 */
public class ManifestSettingsLoader {

    private Context context;

    public ManifestSettingsLoader(Context context) {
        this.context = context;
    }

    public void loadSettings() throws PackageManager.NameNotFoundException {
        // NameNotFoundException for the app's own package is passed to the caller.
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle metaData = info.metaData;
        // No meta-data at all sets nothing.
        if (metaData == null) {
            return;
        }
        for (String key : metaData.keySet()) {
            if (RaveSettings.isKnownSetting(key)) {
                // Meta-data values may be Boolean, Integer or Float as well as String;
                // String.valueOf turns true into "true".
                RaveSettings.set(key, String.valueOf(metaData.get(key)));
            }
        }
    }
}
