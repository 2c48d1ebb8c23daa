/*
 * Non-instantiable holder of a null check for values read from org.json objects.
 */
package com.synerio.recargadobleacuba.utils;

import org.json.JSONObject;

public final class JSONUtils {

    private JSONUtils() {
    }

    /** True for null, JSONObject.NULL and the text "null", as the server may send any of them. */
    public static boolean isNull(Object value) {
        return value == null || value == JSONObject.NULL || "null".equals(value);
    }
}
