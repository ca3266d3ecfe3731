/*
 * String helpers that fall back to a caller-supplied default instead of throwing. They look up
 * localized strings by resource ID or by name, fetch a string through the RaveAssetsContext
 * singleton, parse decimal and hexadecimal integers, and split text on a literal delimiter with
 * trimming. The lookup by name resolves an ID and then defers to the lookup by ID. The hex-to-int
 * path strips any prefix and hands the text to hexToLong, then narrows the result.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import co.midalor.sdk.RaveAssetsContext;

import java.util.regex.Pattern;

/**
 * Utility class for working with Strings
 */
public class bfgTextUtils {
    private static final String TAG = bfgTextUtils.class.getSimpleName();

    public static String getLocalizedString(Context context, int stringIdentifier, String defaultValue) {
        String result = defaultValue;
        try {
            // An unknown ID throws NotFoundException, which leaves the default already stored in
            // result.
            result = context.getResources().getString(stringIdentifier);
        } catch (Resources.NotFoundException e) {
            // Default value is already set
        }
        return result;
    }

    public static String getLocalizedString(Context context, String stringKey, String defaultValue) {
        String result = defaultValue;
        int stringResourceId;

        // getIdentifier returns 0 when the app's package has no string resource named stringKey,
        // so the default is kept and getString is never called.
        stringResourceId = context.getResources().getIdentifier(stringKey, "string", context.getPackageName());

        if (stringResourceId != 0) {
            result = getLocalizedString(context, stringResourceId, defaultValue);
        }

        return result;
    }

    public static CharSequence getLocalizedRaveAssetString(Context context, CharSequence referenceString) {
        return RaveAssetsContext.getInstance().getString(context,referenceString);
    }

    public static int parseInt(String intString, int defaultValue) {
        int result;

        try {
            // A null, empty or non-numeric input such as "12a" throws NumberFormatException and
            // yields defaultValue.
            result = Integer.parseInt(intString);
        } catch (NumberFormatException e) {
            result = defaultValue;
            // bfgLog.debug has an empty body, so this failure produces no log output.
            bfgLog.debug(TAG, "Error occurred while parsing integer: " + e.getMessage());
        }

        return result;
    }

    public static int hexToInt(String hexString, int defaultValue) {
        // Held as a long so that hex values above the int range parse before being narrowed.
        long result = defaultValue;

        if (hexString != null) {
            String str = hexString;
            try {
                if (str.startsWith("0x") || str.startsWith("0X")) {
                    str = str.substring(2);
                }
                result = hexToLong(str, defaultValue);

                result &= 0xFFFFFFFF;
            } catch (Exception e) {
                bfgLog.debug(TAG, "Error occurred while parsing hex integer: " + e.getMessage());
            }
        }
        // The cast keeps the low 32 bits, so "0xFF000000" parses to 4278190080 and returns
        // -16777216, the same bit pattern as an int.
        return (int) result;
    }

    public static long hexToLong(String hexString, long defaultValue) {
        long result;

        if (hexString != null) {
            String str = hexString;
            try {
                if (str.startsWith("0x") || str.startsWith("0X")) {
                    str = str.substring(2);
                }
                // Radix 16 also accepts a leading minus sign; text beyond the long range or with
                // non-hex characters throws and falls to defaultValue.
                result = Long.parseLong(str, 16);
            } catch (Exception e) {
                result = defaultValue;
                bfgLog.debug(TAG, "Error occurred while parsing hex to long: " + e.getMessage());
            }
        } else {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Splits a String into an array of trimmed Strings using a literal delimiter.
     *
     * @param value a String to be split.
     * @param delimiter a literal delimiter between tokens.
     * @return an array containing the tokens, or null if the String was null.
     */
    public static String[] split(String value, String delimiter) {
        String[] tokens;

        if (value != null) {
            if (!TextUtils.isEmpty(delimiter)) {
                // LITERAL makes the delimiter match as plain text, so "." or "|" split on that
                // character instead of acting as regex operators.
                Pattern pattern = Pattern.compile(delimiter, Pattern.LITERAL);
                // Pattern.split drops trailing empty tokens, so "a, b,," gives "a" and " b",
                // trimmed to "a" and "b"; leading empty tokens are kept.
                tokens = pattern.split(value);
                for (int i = 0; i < tokens.length; i++) {
                    tokens[i] = tokens[i].trim();
                }
            } else {
                // With a null or empty delimiter, the whole value comes back as a single element,
                // not trimmed.
                tokens = new String[] { value };
            }
        } else {
            tokens = null;
        }

        return tokens;
    }

}
