/*
 * Wraps a server's JSON answer. Each getter returns what the JsonObject gives for the key with the
 * given default.
 */
package app.net;

import app.zalvovex.JsonObject;

/**
 * The server's answer to a request: the fields of its JSON object.
 */
public class Response {
    private final JsonObject json;
    private boolean done;

    public Response(JsonObject json) {
        this.json = json;
    }

    /**
     * The same object the answer was built with, not a copy.
     */
    public JsonObject getJson() {
        return json;
    }

    public String getString(String key, String defaultValue) {
        return json.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return json.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return json.getBoolean(key, defaultValue);
    }

    public double getDouble(String key, double defaultValue) {
        return json.getDouble(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return json.getFloat(key, defaultValue);
    }

    /**
     * Marks the answer as handled.
     */
    public void setDone(boolean done) {
        this.done = done;
    }
}
