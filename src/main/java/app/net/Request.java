/*
 * Holds what the sender needs for one call: the parameters, extra fields, callback, retry count
 * and file options. The fields are package-private, so the sending code in app.net reads them
 * directly, and the setters fill them in before the request is sent.
 */
package app.net;

import java.io.File;
import java.util.HashMap;

/**
 * One call to the channel's server: a JSON call (kind 0) or a file download (kind 1). The mode is
 * the lowest network level the request may be sent on.
 */
public class Request {
    final int kind;
    final int mode;
    final HashMap<String, String> params;
    final HashMap<String, String> fields = new HashMap<>();
    RequestCallback callback;
    /**
     * Three tries unless setRetries sets another count.
     */
    int retries = 3;
    boolean compressed, resume;
    File outputFile;
    String url;

    /**
     * Builds a parameter map from key/value pairs.
     */
    public static HashMap<String, String> params(String[] pairs) {
        HashMap<String, String> map = new HashMap<>(pairs.length / 2);

        // A trailing key without a value is dropped: {"a","1","b"} gives {a=1}.
        for (int i = 0; i + 1 < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);

        return map;
    }

    public Request(int kind, int mode, HashMap<String, String> params) {
        this.kind = kind;
        this.mode = mode;
        // A null map becomes an empty one, so putParam, hasParam and removeParam always have a map
        // to work on.
        this.params = params != null ? params : new HashMap<String, String>();
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public void addField(String name, String value) {
        fields.put(name, value);
    }

    public void setOutputFile(File file) {
        outputFile = file;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    /**
     * Sends the request to this absolute address instead of the channel's.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public boolean hasParam(String name) {
        return params.containsKey(name);
    }

    public void removeParam(String name) {
        params.remove(name);
    }

    public void putParam(String name, String value) {
        params.put(name, value);
    }
}
