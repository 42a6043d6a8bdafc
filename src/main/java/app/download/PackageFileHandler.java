/*
 * Handles the download of a guide's package file. Progress updates go to the shared DetailInfo. A
 * non-null response records file as the info's temp file, marks the response done, and continues
 * with fetchPackageTask. info and file are fixed at construction.
 */
package app.download;

import java.io.File;

import app.guides.GuideItem;

import app.net.DetailInfo;
import app.net.Request;
import app.net.Response;

class PackageFileHandler extends ServerManager.GuideCallback {

    final ServerManager server;
    final DetailInfo info;
    final File file;

    PackageFileHandler(ServerManager server, GuideItem guide, DetailInfo info, File file) {
        server.super(guide);
        this.server = server;
        this.info = info;
        this.file = file;
    }

    @Override
    public boolean shouldRetry(Request request) {
        // Always asks for a retry, whatever the request.
        return true;
    }

    @Override
    public void onProgress(Request request, float done) {
        info.setProgress(done);
    }

    @Override
    public void handle(Response result, GuideItem guide) {
        // A null result ends the chain: no file is recorded and fetchPackage is not called.
        if (result != null) {
            info.setTempFile(file);
            result.setDone(true);
            server.fetchPackageTask(guide);
        }
    }
}
