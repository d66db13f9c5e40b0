// Stand-in for the com.dylan library (not available): string checks and conversions.
package com.dylan.common.utils;

import java.util.UUID;

public final class StrUtil {

    private StrUtil() {
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static int toInt(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String guid() {
        return UUID.randomUUID().toString();
    }
}
