/*
 * On a non-null response, passes the guide to installGuideTask of the ServerManager bound as outer
 * instance through server.super.
 */
package app.download;

import app.guides.GuideItem;

import app.net.Response;

class GuideHandler extends ServerManager.GuideCallback {

    final ServerManager server;

    GuideHandler(ServerManager server, GuideItem guide) {
        server.super(guide);
        this.server = server;
    }

    @Override
    public void handle(Response result, GuideItem guide) {
        // Only a non-null result finishes the guide; null leaves it unfinished and reports
        // nothing.
        if (result != null) {
            server.installGuideTask(guide);
        }
    }
}
