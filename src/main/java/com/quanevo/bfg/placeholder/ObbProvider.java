package com.quanevo.bfg.placeholder;

import com.quanevo.cc5.BuildConfig;

/**
 * Where the game's data file comes from, as the build's OBB_PROVIDER names it.
 */
public class ObbProvider {

    public enum ObbProviderType {
        GOOGLE, INTERNAL_APK, EXTERNAL
    }

    public static ObbProviderType getObbProviderType() {
        // valueOf needs an exact, case-sensitive constant name: any other value throws
        // IllegalArgumentException and null throws NullPointerException.
        return ObbProviderType.valueOf(BuildConfig.OBB_PROVIDER);
    }

    public static String getObbProviderTypeString() {
        return getObbProviderType().name();
    }
}
