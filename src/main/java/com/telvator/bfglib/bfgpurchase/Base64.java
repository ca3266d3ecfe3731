package com.telvator.bfglib.bfgpurchase;

/**
 * Web-safe Base64: '-' and '_' in place of '+' and '/', on a single line.
 */
public class Base64 {
    /**
     * Example: the bytes 0xFB 0xFF give "-_8=" with padding and "-_8" without.
     */
    public static String encodeWebSafe(byte[] source, boolean doPadding) {
        int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
        if (!doPadding) {
            flags |= android.util.Base64.NO_PADDING;
        }
        return android.util.Base64.encodeToString(source, flags);
    }
}
