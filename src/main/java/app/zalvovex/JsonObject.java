/*
 * Stores string values by key in an ArrayMap and parses them on read. Values come from a link's
 * query, from a flat key-value array, or from put, and toPairs writes the flat array that
 * fromPairs reads back. The typed getters trim the text and fall back to the caller's default when
 * the key is missing or the text does not parse.
 */
package app.zalvovex;

import android.net.Uri;
import android.util.ArrayMap;

/**
 * String values by key, read back as typed values. A value that is missing or does not parse
 * gives the default.
 */
public class JsonObject {

    private final ArrayMap<String, String> values;

    public JsonObject() {
        values = new ArrayMap<>();
    }

    public JsonObject(int capacity) {
        values = new ArrayMap<>(capacity);
    }

    /**
     * The query parameters of a link; an opaque link (tel:123) has none.
     */
    public static JsonObject fromUri(Uri uri) {
        JsonObject json = new JsonObject();
        // getQueryParameterNames throws for an opaque Uri, so such links are skipped. For a
        // repeated parameter, only its first value is kept.
        if (uri != null && !uri.isOpaque()) {
            for (String name : uri.getQueryParameterNames()) {
                json.put(name, uri.getQueryParameter(name));
            }
        }
        return json;
    }

    /**
     * Keys at even positions, each followed by its value, as toPairs writes them.
     */
    public static JsonObject fromPairs(String[] pairs) {
        JsonObject json = new JsonObject(pairs.length / 2);
        // An odd length drops the last key: a, 1, b gives only a=1. A repeated key keeps its later
        // value.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            json.put(pairs[i], pairs[i + 1]);
        }
        return json;
    }

    public String[] toPairs() {
        // Pairs follow the map's index order, which is not insertion order.
        String[] pairs = new String[values.size() * 2];
        for (int i = 0; i < values.size(); i++) {
            pairs[i * 2] = values.keyAt(i);
            pairs[i * 2 + 1] = values.valueAt(i);
        }
        return pairs;
    }

    /**
     * Returns the value the key had before, or null.
     */
    public String put(String key, String value) {
        return values.put(key, value);
    }

    public String remove(String key) {
        return values.remove(key);
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    /**
     * A negative number when the key is absent.
     */
    public int indexOf(String key) {
        return values.indexOfKey(key);
    }

    public int size() {
        return values.size();
    }

    /**
     * Null when the key is absent, as distinct from an empty value.
     */
    public String getString(String key) {
        return values.get(key);
    }

    public String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        try {
            // A missing key throws NullPointerException, which is caught like a bad number: " 42 "
            // gives 42, while "4.5" or an absent key gives the default.
            return Integer.parseInt(values.get(key).trim());
        } catch (NullPointerException | NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(values.get(key).trim());
        } catch (NullPointerException | NumberFormatException e) {
            return defaultValue;
        }
    }

    public float getFloat(String key, float defaultValue) {
        try {
            // Float.parseFloat also accepts forms such as NaN.
            return Float.parseFloat(values.get(key).trim());
        } catch (NullPointerException | NumberFormatException e) {
            return defaultValue;
        }
    }

    public double getDouble(String key, double defaultValue) {
        try {
            return Double.parseDouble(values.get(key).trim());
        } catch (NullPointerException | NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * "true" or "1" is true, "false" or "0" is false, anything else gives the default.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = values.get(key);
        // Only the exact text "1" or "0" counts, while true and false ignore case; null matches
        // neither test.
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        }
        return defaultValue;
    }
}
