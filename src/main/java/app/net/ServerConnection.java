/*
 * Queues a channel's HTTP requests by network level, runs each on its own daemon worker thread,
 * retries transient failures and delivers every outcome on the main looper. send either hands a
 * request to the pool or parks it in the held list when its mode is above the current level, and
 * setNetworkType later releases the parked requests that the new level allows. A worker's run
 * loops over perform. perform writes a form body when the request has no URL of its own, then goes
 * to readAnswer for JSON or to download for files. The held list's lock covers changes to
 * networkLevel and the parked requests, and the connection state reaches the listener only when it
 * changes.
 */
package app.net;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import app.config.ChannelConfig;
import app.zalvovex.JsonObject;

import data.ErrorDetails;

/**
 * Sends a channel's requests to its server over HTTP, one worker thread per request. A request
 * waits while the network level is below its mode. Callbacks run on the main looper.
 *
 * Errors: 2 HTTP status, 3 transient (0 = unreachable, or the HTTP status), 4 the server's own
 * code from the answer's "error" field, 5 unreadable answer, 6 output file not writable.
 */
public class ServerConnection {
    /**
     * Both values default to an empty string; an empty url makes send refuse requests that carry
     * no URL of their own.
     */
    private final String url, appId;
    /**
     * Every listener and callback call is posted through this handler, so callbacks never run on
     * worker threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ServerConnection");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Requests parked because their mode is above networkLevel; networkLevel is changed only while
     * holding this list's monitor.
     */
    private final ArrayList<Request> held = new ArrayList<>();
    private ConnectionStateListener stateListener;
    /**
     * Starts at 0, so every request with a mode above 0 is parked until setNetworkType reports a
     * network.
     */
    private int networkLevel = 0;
    /**
     * Starts at -1 so that the first setState call, whether 0 or 1, always notifies the listener.
     */
    private int state = -1;

    public ServerConnection(ChannelConfig config) {
        url = config.getString("url", "");
        appId = config.getString("app_id", "");
    }

    public void setStateListener(ConnectionStateListener listener) {
        stateListener = listener;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * 0 no connection, 1 roaming, 2 mobile, 3 Wi-Fi.
     */
    public int getNetworkLevel() {
        return networkLevel;
    }

    /**
     * Sets the network level from a ConnectivityManager type (-1: none) and sends the requests
     * that the new level allows.
     */
    public void setNetworkType(int type, boolean roaming) {
        // Wi-Fi or Ethernet gives 3 whether roaming or not; any other type gives 1 when roaming
        // and 2 otherwise. For example, a mobile type while roaming gives 1 and releases only
        // requests with mode 0 or 1.
        int level = type < 0 ? 0
                : type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET ? 3
                : roaming ? 1 : 2;
        ArrayList<Request> ready = new ArrayList<>();

        // The level change and the scan share one lock, so a concurrent send sees either the old
        // level with its request still scanned here, or the new level.
        synchronized (held) {
            networkLevel = level;
            for (Iterator<Request> it = held.iterator(); it.hasNext(); ) {
                Request request = it.next();

                // A mode equal to the level is allowed; mode 0 requests are never held because the
                // level is never negative.
                if (request.mode <= level) {
                    it.remove();
                    ready.add(request);
                }
            }
        }

        // Only a lost network changes the state here; regaining one waits until a server actually
        // answers in perform.
        if (level == 0)
            setState(0);

        for (Request request : ready)
            workers.execute(() -> run(request));
    }

    /**
     * Resolves a relative address against the channel url, while an absolute address stands alone;
     * null or empty input is returned as is, and a malformed base or address comes back unchanged.
     */
    public String resolveUrl(String address) {
        if (address == null || address.isEmpty())
            return address;

        try {
            return new URL(new URL(url), address).toString();
        } catch (IOException e) {
            return address;
        }
    }

    /**
     * Returns false when the request cannot be queued.
     */
    public boolean send(Request request) {
        // Rejects a request with no URL when the channel has none, and a download (kind 1) with no
        // output file, since perform would have nowhere to connect or write.
        if ((request.url == null && url.isEmpty()) || (request.kind == 1 && request.outputFile == null))
            return false;

        synchronized (held) {
            if (request.mode > networkLevel) {
                // A request already parked is not added a second time; sending it again only
                // returns true.
                if (!held.contains(request))
                    held.add(request);
                return true;
            }
        }

        // Allowed requests go straight to a worker thread, and send does not wait for the result.
        workers.execute(() -> run(request));
        return true;
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            if (stateListener != null)
                handler.post(() -> stateListener.onStateChanged(this, newState));
        }
    }

    /**
     * Makes up to 1 + request.retries attempts, with a one-second pause before each retry of a
     * transient error, then posts exactly one outcome. For example, retries 2 and three failed
     * attempts give one onError after two pauses.
     */
    private void run(Request request) {
        int retries = request.retries;

        while (true) {
            Result result = perform(request);
            RequestCallback callback = request.callback;

            // Only error 3 is retried, and the callback can refuse a retry through shouldRetry.
            if (result.error == 3 && retries > 0 && (callback == null || callback.shouldRetry(request))) {
                retries--;
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // An interrupt ends run silently, with no callback.
                    return;
                }

                // If the level dropped below the request's mode during the pause, the request is
                // parked and run ends without a callback; setNetworkType later restarts it with
                // the full retry count read again from the request.
                synchronized (held) {
                    if (request.mode > networkLevel) {
                        held.add(request);
                        return;
                    }
                }
                continue;
            }

            // Any error goes to onError with its code and the answer's fields, a success without a
            // body goes to onComplete, and a parsed answer or a download that wrote bytes goes to
            // onSuccess.
            if (callback != null) {
                handler.post(() -> {
                    if (result.error != 0)
                        callback.onError(request, result.error, result.code, result.details);
                    else if (result.json == null)
                        callback.onComplete(request);
                    else
                        callback.onSuccess(request, new Response(result.json));
                });
            }
            return;
        }
    }

    /**
     * Outcome of one attempt. error uses the class's error numbers (0 is success) and code holds
     * the status or the server's code. json is the success body, and details keeps every non-null
     * field of a JSON answer, on errors too.
     */
    private static class Result {
        int error, code;
        JsonObject json;
        ErrorDetails details = new ErrorDetails();

        Result(int error, int code) {
            this.error = error;
            this.code = code;
        }
    }

    /**
     * Opens one connection per attempt and always disconnects in finally. Any IOException, from
     * connecting through reading the body, counts as unreachable: the state becomes 0 and the
     * result is error 3 with code 0, which run may retry.
     */
    private Result perform(Request request) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(request.url != null ? request.url : url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);

            long start = 0L;
            // Resuming asks only for the bytes past what the file holds; for example, a 4000-byte
            // partial file sends Range bytes=4000-.
            if (request.kind == 1 && request.resume && request.outputFile.exists()) {
                start = request.outputFile.length();
                if (start > 0L)
                    connection.setRequestProperty("Range", "bytes=" + start + "-");
            }

            // Only requests aimed at the channel url get a POST body; a request with its own URL
            // goes out with the connection's default GET.
            if (request.url == null)
                writeBody(connection, request);

            // Reading the status sends the request, so once it returns the server has answered,
            // and the state becomes 1 even for error statuses.
            int status = connection.getResponseCode();

            setState(1);

            // A 416 on a download counts as a finished download with no body, so the callback gets
            // onComplete.
            if (request.kind == 1 && status == 416)
                return new Result(0, 0);

            // Timeouts, conflicts and server errors are transient (3), so run may retry them.
            if (status == 408 || status == 409 || status >= 500)
                return new Result(3, status);

            String type = connection.getContentType();
            // Kind 0 answers are always parsed as JSON, and other kinds only when labelled JSON,
            // so a JSON error body on a download still yields the server's own error code.
            boolean json = request.kind == 0 || (type != null && type.startsWith("application/json"));

            if (status >= 400 && !json)
                return new Result(2, status);

            // An error status puts the body in the error stream, which may be null; readAnswer
            // treats null input as an empty body.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();

            if (json)
                return readAnswer(input, status);

            // Only a 206 partial answer appends at the resume offset; any other status writes the
            // file from byte 0.
            return download(request, connection, input, status == 206 ? start : 0L);
        } catch (IOException e) {
            Log.w("JGServerConnection", "request failed " + e.getMessage());
            setState(0);
            return new Result(3, 0);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The whole body is built and compressed in memory first, because fixed-length streaming needs
     * the final byte count before getOutputStream.
     */
    private void writeBody(HttpURLConnection connection, Request request) throws IOException {
        StringBuilder body = new StringBuilder();

        appendAll(body, request.params);
        appendAll(body, request.fields);

        byte[] bytes = body.toString().getBytes("UTF-8");

        if (request.compressed) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);

            gzip.write(bytes);
            gzip.close();
            bytes = zipped.toByteArray();
            connection.setRequestProperty("Content-Encoding", "gzip");
        }

        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setFixedLengthStreamingMode(bytes.length);

        OutputStream output = connection.getOutputStream();
        output.write(bytes);
        output.close();
    }

    /**
     * Appends form-encoded key=value pairs joined by &, continuing across both maps because the
     * builder is shared, and skips null values. For example, a=1, b=null, c="x y" gives a=1&c=x+y,
     * in each map's iteration order.
     */
    private static void appendAll(StringBuilder body, Map<String, String> values) throws IOException {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getValue() == null)
                continue;

            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
    }

    /**
     * An empty body is a success without a body, or error 2 for an error status. A JSON object
     * fills details. A non-zero "error" field then gives error 4 with that code; otherwise an
     * error status gives 2, and otherwise the fields become the success body. Text that is not a
     * JSON object gives error 5 with the status.
     */
    private Result readAnswer(InputStream input, int status) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        if (input != null) {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = input.read(buffer)) > 0)
                bytes.write(buffer, 0, count);
            input.close();
        }

        String text = bytes.toString("UTF-8").trim();

        if (text.isEmpty())
            return status >= 400 ? new Result(2, status) : new Result(0, 0);

        Result result = new Result(0, 0);

        try {
            JSONObject object = new JSONObject(text);

            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();

                if (!object.isNull(key))
                    result.details.put(key, object.get(key).toString());
            }

            // The server's own code takes priority over the HTTP status: a 400 answer carrying
            // error 17 reports 4/17, not 2/400.
            int code = object.optInt("error", 0);

            if (code != 0) {
                result.error = 4;
                result.code = code;
            } else if (status >= 400) {
                result.error = 2;
                result.code = status;
            } else {
                result.json = result.details;
            }
        } catch (JSONException e) {
            result.error = 5;
            result.code = status;
        }

        return result;
    }

    /**
     * Appends when start > 0. total is start plus Content-Length, or -1 when the length is
     * unknown, in which case done stays 0 and no progress is posted. For example, start 4000 and
     * length 6000 give total 10000, and after 1000 more bytes done is 0.5.
     */
    private Result download(Request request, HttpURLConnection connection, InputStream input, long start)
            throws IOException {
        long length = connection.getContentLengthLong();
        long total = length >= 0L ? start + length : -1L;
        long written = start;
        float reported = 0.0F;
        OutputStream output;

        try {
            // If the file cannot be opened the result is error 6; the input is closed here because
            // the finally below is not yet reached.
            output = new FileOutputStream(request.outputFile, start > 0L);
        } catch (IOException e) {
            input.close();
            return new Result(6, 0);
        }

        try {
            byte[] buffer = new byte[16384];
            int count;

            while ((count = input.read(buffer)) > 0) {
                try {
                    output.write(buffer, 0, count);
                } catch (IOException e) {
                    // A write failure also gives error 6; the finally still closes both streams.
                    return new Result(6, 0);
                }

                written += count;

                float done = total > 0L ? (float) written / total : 0.0F;
                // A post goes out only after done has grown by at least 0.01 since the last one; a
                // resumed download posts at once when its offset is already past 1 %.
                if (request.callback != null && done - reported >= 0.01F) {
                    reported = done;
                    RequestCallback callback = request.callback;
                    handler.post(() -> callback.onProgress(request, done));
                }
            }
        } finally {
            output.close();
            input.close();
        }

        Result result = new Result(0, 0);
        // The result gets a body only when bytes arrived, so run calls onSuccess; a zero-byte body
        // leads to onComplete instead.
        if (written > start)
            result.json = new JsonObject();
        return result;
    }
}
