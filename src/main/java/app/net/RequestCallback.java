/*
 * Base class for request outcomes in which only onSuccess is required; the defaults send an error
 * to onFailure, an empty answer to onSuccess and every retry question to yes.
 */
package app.net;

import app.zalvovex.JsonObject;

import data.ErrorDetails;

/**
 * Receives the outcome of a request on the main looper.
 */
public abstract class RequestCallback {

    public abstract void onSuccess(Request request, Response response);

    /**
     * info holds the fields of the server's error answer; it is passed on to onFailure.
     */
    public void onError(Request request, int error, int code, JsonObject info) {
        // info must be an ErrorDetails or null for the cast to pass.
        onFailure(request, error, code, (ErrorDetails) info);
    }

    public void onFailure(Request request, int error, int code, ErrorDetails data) {
    }

    /**
     * The server answered with nothing: an empty answer, or a resumed download with nothing left.
     */
    public void onComplete(Request request) {
        // Gives onSuccess an empty Response, so a subclass handles both cases in one method.
        onSuccess(request, new Response(new JsonObject()));
    }

    /**
     * Asked before a request that failed with a transient error is sent again.
     */
    public boolean shouldRetry(Request request) {
        // Retries by default; override it to stop them.
        return true;
    }

    /**
     * Download progress, from 0 to 1.
     */
    public void onProgress(Request request, float done) {
    }
}
