// Stand-in for Fabric Crashlytics: com.crashlytics.android.Crashlytics. The project never starts
// Fabric, so there is no running kit: getInstance() is null and what is sent has nowhere to go.
package com.crashlytics.android;

public class Crashlytics {

    public static Crashlytics getInstance() {
        return null;
    }

    public static void log(String msg) {
    }

    public static void logException(Throwable throwable) {
    }

    public static void setString(String key, String value) {
    }

    public static void setBool(String key, boolean value) {
    }

    public static void setFloat(String key, float value) {
    }

    public static void setInt(String key, int value) {
    }

    public static void setDouble(String key, double value) {
    }
}
