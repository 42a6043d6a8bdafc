package app.download;

import app.guides.GuideItem;

import app.net.Response;

class ServerJsonHandler extends ServerManager.GuideCallback {

    final ServerManager server;

    ServerJsonHandler(ServerManager server, GuideItem guide) {
        // Qualified super call because GuideCallback is an inner class of ServerManager.
        server.super(guide);
        this.server = server;
    }

    @Override
    public void onResult(Response result, GuideItem guide) {
        server.sendTaskData(guide, result);
    }
}
