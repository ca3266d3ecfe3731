/*
 * Static error and warning logging for the scene engine, forwarded unchanged to android.util.Log;
 * the private constructor keeps the class from being instantiated.
 */
package co.midalor.xmlscene;

import android.util.Log;

/**
 * Log output of the scene engine.
 */
public final class XMLSceneLog {

    private XMLSceneLog() {
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
