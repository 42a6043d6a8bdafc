/*
 * A guide callback that passes each handled response, together with its guide, to sendTaskDataTask
 * on the server.
 */
package app.download;

import app.guides.GuideItem;

import app.net.Response;

class ServerJsonHandler extends ServerManager.GuideCallback {

    final ServerManager server;

    ServerJsonHandler(ServerManager server, GuideItem guide) {
        // GuideCallback is an inner class of ServerManager, so its enclosing instance must be
        // given through server.super.
        server.super(guide);
        this.server = server;
    }

    @Override
    public void handle(Response result, GuideItem guide) {
        server.sendTaskDataTask(guide, result);
    }
}
