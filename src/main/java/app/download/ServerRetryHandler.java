package app.download;

import app.guides.GuideItem;

import app.net.Response;

class ServerRetryHandler extends ServerManager.GuideCallback {

    final ServerManager server;

    ServerRetryHandler(ServerManager server, GuideItem guide) {
        server.super(guide);
        this.server = server;
    }

    @Override
    public void handle(Response result, GuideItem guide) {
        // Proceeds to fetchFiles whatever the result, null included.
        server.fetchFilesTask(guide);
    }
}
