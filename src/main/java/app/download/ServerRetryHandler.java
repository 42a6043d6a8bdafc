package app.download;

import guide.GuideItem;

import network.Response;

class ServerRetryHandler extends ServerManager.GuideCallback {

    final ServerManager server;

    ServerRetryHandler(ServerManager server, GuideItem guide) {
        server.super(guide);
        this.server = server;
    }

    @Override
    public void onResult(Response result, GuideItem guide) {
        // Proceeds to fetchFiles whatever the result, null included.
        server.fetchFiles(guide);
    }
}
