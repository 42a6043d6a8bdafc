/*
 * A read-only view over a JSONObject that supplies defaults for missing values. Nested objects
 * become further ChannelConfig views over the same JSON, and getValues flattens one level into
 * text.
 */
package app.config;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * One section of the shipped configuration: typed values by key, and nested sections.
 */
public class ChannelConfig {

    /**
     * System property that, when set, replaces the URL of every channel on this machine
     * (a loopback address), so it can point at a local server on another port.
     */
    public static final String LOCAL_URL_SETTING = "app.server.url";

    protected final JSONObject values;

    public ChannelConfig(JSONObject values) {
        this.values = values;
    }

    public String getString(String key, String defaultValue) {
        // isNull holds both for a missing key and for an explicit JSON null, and either case gives
        // the default.
        String value = values.isNull(key) ? defaultValue : values.optString(key);
        // Only the "url" key is rewritten, and only when it names the loopback address. If the
        // property is not set, the stored value is kept.
        if ("url".equals(key) && value != null && value.startsWith("http://127.0.0.1")) {
            return System.getProperty(LOCAL_URL_SETTING, value);
        }
        return value;
    }

    public int getInt(String key, int defaultValue) {
        return values.optInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return values.optBoolean(key, defaultValue);
    }

    /**
     * Null when there is no section with that key.
     */
    public ChannelConfig getSection(String key) {
        JSONObject section = values.optJSONObject(key);
        return section != null ? new ChannelConfig(section) : null;
    }

    /**
     * The section's values as text, by key.
     */
    public HashMap<String, String> getValues() {
        HashMap<String, String> map = new HashMap<>();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Going through getString means a loopback url is rewritten here too, and keys holding
            // JSON null map to null.
            map.put(key, getString(key, null));
        }
        return map;
    }
}
