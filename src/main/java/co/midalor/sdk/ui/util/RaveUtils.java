/*
 * Small static string and object helpers; both treat null as an ordinary value rather than
 * failing.
 */
package co.midalor.sdk.ui.util;

public class RaveUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
