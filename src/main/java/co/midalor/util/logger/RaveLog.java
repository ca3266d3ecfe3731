/*
 * Static logging helpers that pass the tag, message and optional throwable unchanged to the
 * android.util.Log method of the same level, from verbose to error, with no filtering or
 * formatting.
 */
package co.midalor.util.logger;

import android.util.Log;

/**
 * Logging of the Rave SDK, written to android.util.Log.
 */
public class RaveLog {

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * The overloads that take a Throwable let Log append its stack trace after the message.
     */
    public static void d(String tag, String message, Throwable t) {
        Log.d(tag, message, t);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
