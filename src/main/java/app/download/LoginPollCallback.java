/*
 * Polls the login request. A success queues LoginPollTask on the serial queue, and selected
 * failures resend the same, possibly rewritten, request after 20 seconds.
 */
package app.download;

import data.ErrorDetails;

import app.net.Request;
import app.net.RequestCallback;
import app.net.Response;

import app.session.Report;

class LoginPollCallback extends RequestCallback {

    final ServerManager server;
    final Report report;

    LoginPollCallback(ServerManager server, Report report) {
        this.server = server;
        this.report = report;
    }

    private void retryCheck(Request request) {
        server.getConnection().send(request);
    }

    @Override
    public void onSuccess(Request request, Response response) {
        server.getSerialQueue().execute(new LoginPollTask(this, response));
    }

    @Override
    public void onFailure(Request request, int source, int code, ErrorDetails data) {
        boolean retry = false;

        switch (source) {
            case 4:
                // Source 4 retries for every code except 11 and 12. Codes 14 and 15 first swap the
                // user and cod params for the report's login and password. The swap happens once,
                // because it removes user.
                if (code != 11 && code != 12) {
                    // switch from the user code to login and password
                    if ((code == 14 || code == 15) && request.hasParam("user")) {
                        request.removeParam("user");
                        request.removeParam("cod");
                        request.putParam("login", report.getLogin());
                        request.putParam("pass", report.getPassword());
                    }

                    retry = true;
                }
                break;
            // Source 3 always retries, and any other source stops polling.
            case 3:
                retry = true;
                break;
            default:
                break;
        }

        if (retry) {
            server.getHandler().postDelayed(() -> retryCheck(request), 20000L);
        }
    }
}
