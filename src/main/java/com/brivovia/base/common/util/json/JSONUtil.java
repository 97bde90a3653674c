/*
 * Converts a map recursively: toJSONValue turns each nested map into a JSONObject and each
 * collection into a JSONArray, and leaves any other value to JSONObject.wrap.
 */
package com.brivovia.base.common.util.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * Builds JSON objects from (nested) maps and collections.
 */
public class JSONUtil {

    public static JSONObject getJSONObjectFor(Map<?, ?> map) {
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object value = toJSONValue(e.getValue());
            // Entries whose converted value is null are left out of the object, while inside
            // arrays such items are put as they are.
            if (value != null) {
                try {
                    // Keys go through String.valueOf, so a null key becomes "null".
                    json.put(String.valueOf(e.getKey()), value);
                } catch (JSONException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        }
        return json;
    }

    private static Object toJSONValue(Object value) {
        if (value instanceof Map) {
            return getJSONObjectFor((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJSONValue(item));
            }
            return array;
        }
        return JSONObject.wrap(value);
    }
}
