package co.midalor.sdk.internal.util;

import co.midalor.util.logger.RaveLog;

/**
 * Logging of long texts such as request and response bodies.
 */
public class GGTextUtils {

    /**
     * Log lines are cut off at about 4000 characters, so longer texts are logged in pieces.
     */
    private static final int MAX_LOG_LENGTH = 4000;

    public static void print(String tag, String label, String text) {
        // A null text logs as "label null".
        if (text == null || text.length() <= MAX_LOG_LENGTH) {
            RaveLog.v(tag, label + " " + text);
            return;
        }
        // The text is logged in pieces of at most 4000 characters, each with the label. For
        // example, 9000 characters log as 4000, 4000 and 1000.
        for (int start = 0; start < text.length(); start += MAX_LOG_LENGTH) {
            RaveLog.v(tag, label + " " + text.substring(start, Math.min(text.length(), start + MAX_LOG_LENGTH)));
        }
    }
}
