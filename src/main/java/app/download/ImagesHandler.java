/*
 * Once the image request returns, hands the guide to fetchFilesTask on the ServerManager bound
 * through server.super.
 */
package app.download;

import app.guides.GuideItem;

import app.net.Response;

class ImagesHandler extends ServerManager.GuideCallback {

    final ServerManager server;

    ImagesHandler(ServerManager server, GuideItem guide) {
        server.super(guide);
        this.server = server;
    }

    @Override
    public void handle(Response result, GuideItem guide) {
        // Proceeds to fetchFiles whatever the result, null included.
        server.fetchFilesTask(guide);
    }
}
