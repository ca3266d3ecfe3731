/*
 * Stands in for android.util.Log. Each level method first records the tag, message and any
 * throwable with Crashlytics, then writes to logcat and returns Log's result. The debug overloads
 * have empty bodies, so they write nothing anywhere. If Crashlytics is not initialized,
 * logToCrashlytics catches the resulting IllegalStateException and the logcat write still takes
 * place.
 */
package com.telvator.bfglib.bfgutils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public final class bfgLog {

    public static int v(String tag, String msg) {
        // Crashlytics is called before logcat in every level method, so the breadcrumb is recorded
        // even if the logcat call throws.
        logToCrashlytics(tag, msg, null);
        return Log.v(tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        logToCrashlytics(tag, msg, tr);
        return Log.v(tag, msg, tr);
    }

    public static int d(String tag, String msg) {
        logToCrashlytics(tag, msg, null);
        return Log.d(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        logToCrashlytics(tag, msg, tr);
        return Log.d(tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        logToCrashlytics(tag, msg, null);
        return Log.i(tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        logToCrashlytics(tag, msg, tr);
        return Log.i(tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        logToCrashlytics(tag, msg, null);
        return Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        logToCrashlytics(tag, msg, tr);
        return Log.w(tag, msg, tr);
    }

    public static int w(String tag, Throwable tr) {
        // No message is passed here, so the Crashlytics line is just the tag.
        logToCrashlytics(tag, null, tr);
        return Log.w(tag, tr);
    }

    public static int e(String tag, String msg) {
        logToCrashlytics(tag, msg, null);
        return Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        logToCrashlytics(tag, msg, tr);
        return Log.e(tag, msg, tr);
    }

    public static int wtf(String tag, String msg) {
        logToCrashlytics(tag, msg, null);
        return Log.wtf(tag, msg);
    }

    public static int wtf(String tag, Throwable tr) {
        logToCrashlytics(tag, null, tr);
        return Log.wtf(tag, tr);
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        logToCrashlytics(tag, msg, tr);
        return Log.wtf(tag, msg, tr);
    }

    /**
     * Callers still evaluate their arguments, such as string concatenation, even though nothing is
     * logged.
     */
    public static void debug(String tag, String msg) {
    }

    public static void debug(String tag, String msg, Throwable tr) {
    }

    private static void logToCrashlytics(String tag, String msg, Throwable tr) {
        try {
            // Tag and message are joined as "tag: msg", so ("Net", "timeout") is recorded as "Net:
            // timeout"; a null on either side logs only the other.
            if (tag != null && msg != null) {
                Crashlytics.log(tag + ": " + msg);
            } else if (tag != null) {
                Crashlytics.log(tag);
            } else if (msg != null) {
                Crashlytics.log(msg);
            } else {
                Crashlytics.log("Attempting to long null TAG and message");
            }

            if (tr != null) {
                // The throwable is reported separately from the text line.
                Crashlytics.logException(tr);
            }

        } catch (IllegalStateException ex) {
          Log.e("bfgLog", "Crashlytics is not initialized, cannot log message.");
        }
    }
}
