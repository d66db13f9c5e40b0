// Stand-in for the com.dylan library (not available): lenient JSONObject value readers.
package com.dylan.common.utils;

import org.json.JSONObject;

public final class JsonUtil {

    private JsonUtil() {
    }

    public static int intValue(JSONObject obj, String key) {
        return obj == null ? 0 : obj.optInt(key, 0);
    }

    public static String textValue(JSONObject obj, String key) {
        return obj == null || obj.isNull(key) ? "" : String.valueOf(obj.opt(key));
    }
}
