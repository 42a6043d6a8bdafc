/*
 * A singleton over the parsed assets/config.json. init reads and parses the file once, getInstance
 * hands back that object, and the ChannelConfig getters read its top-level settings. Any read or
 * parse failure is logged and leaves an empty configuration, so every getter then returns its
 * default and getList returns empty lists.
 */
package app.config;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.zalvovex.ZalvoVexManager;

/**
 * The app's configuration, read once from assets/config.json. Its top-level values are the
 * settings; lists of sections (the server lists, the URL rules) are read with getList.
 */
public class Preferences extends ChannelConfig {

    private static final String TAG = "Preferences";
    private static Preferences instance;

    private Preferences(JSONObject root) {
        super(root);
    }

    /**
     * Reads the configuration file; later calls keep the first one.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            JSONObject root;
            // try-with-resources closes the asset stream whether or not parsing succeeds.
            try (InputStream in = context.getAssets().open("config.json")) {
                root = new JSONObject(ZalvoVexManager.readStream(in));
            } catch (IOException | JSONException e) {
                Log.e(TAG, "can't read config.json: " + e.getMessage());
                root = new JSONObject();
            }
            instance = new Preferences(root);
        }
    }

    /**
     * Null until init has run.
     */
    public static Preferences getInstance() {
        return instance;
    }

    /**
     * The sections of the list with that key, in file order; empty when there is no such list.
     */
    public List<ChannelConfig> getList(String key) {
        JSONArray array = values.optJSONArray(key);
        List<ChannelConfig> list = new ArrayList<>();
        // A missing or non-array value leaves array null, and the loop never runs.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject section = array.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so the list can be shorter than the
            // array.
            if (section != null) {
                list.add(new ChannelConfig(section));
            }
        }
        return list;
    }
}
