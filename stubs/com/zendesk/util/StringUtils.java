// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.util.StringUtils.
package com.zendesk.util;

public final class StringUtils {

    public static boolean hasLength(String string) {
        return string != null && string.trim().length() > 0;
    }
}
