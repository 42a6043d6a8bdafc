/*
 * Splits the account's comma-separated key=value text into a JsonObject once, at construction;
 * keys and values are trimmed, and parts with no '=' or an empty key are dropped.
 */
package app.session;

import app.zalvovex.JsonObject;

/**
 * Values the account adds to the project data's info table, as the server sends them:
 * "key=value,key=value".
 */
public class Extras {

    private final JsonObject values = new JsonObject();

    public Extras(String text) {
        for (String part : text.split(",")) {
            int separator = part.indexOf('=');

            if (separator > 0) {
                values.put(part.substring(0, separator).trim(), part.substring(separator + 1).trim());
            }
        }
    }

    public JsonObject getValues() {
        return values;
    }
}
