/*
 * Forwards to packageReceivedTask on the outer ServerManager using the guide passed to handle, not
 * the constructor's guide.
 */
package app.download;

import app.guides.GuideItem;

import app.net.Response;

class PackageHandler extends ServerManager.GuideCallback {

    final ServerManager server;

    PackageHandler(ServerManager server, GuideItem guide) {
        server.super(guide);
        this.server = server;
    }

    @Override
    public void handle(Response result, GuideItem guide) {
        // Moves on to packageReceivedTask whatever the result, null included.
        server.packageReceivedTask(guide);
    }
}
