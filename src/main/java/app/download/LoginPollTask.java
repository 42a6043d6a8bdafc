/*
 * Runs on the serial queue with a successful login reply and hands it, with the callback's report,
 * to onLoginResponse.
 */
package app.download;

import app.net.Response;

class LoginPollTask implements Runnable {

    final LoginPollCallback callback;
    final Response response;

    LoginPollTask(LoginPollCallback callback, Response response) {
        this.callback = callback;
        this.response = response;
    }

    @Override public void run() {
        callback.server.onLoginResponse(response, callback.report);
    }
}
