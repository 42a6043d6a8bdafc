package app.download;

import app.guides.GuideItem;

import app.net.DetailInfo;
import app.net.GuideArchive;

class ArchiveDownloadListener implements GuideArchive.Listener {

    final ServerManager server;
    final DetailInfo info;
    final GuideItem guide;

    ArchiveDownloadListener(ServerManager server, DetailInfo info, GuideItem guide) {
        this.server = server;
        this.info = info;
        this.guide = guide;
    }

    @Override
    public void onProgress(GuideArchive transfer, float done) {
        // Progress goes to setMapProgress, not setProgress as in PackageFileHandler.
        info.setMapProgress(done);
    }

    @Override
    public void onStart(GuideArchive transfer) {
    }

    @Override
    public void onFinish(GuideArchive transfer, int mode) {
        if (mode != 1) {
            // Any finish mode other than 1 reports error 10004.
            server.reportErrorAsync(guide, 10004);
        } else {
            // The guide fetch is queued once the archive is in place.
            server.getDownloadsQueue().execute(new ArchiveDownloadTask(this));
        }
    }
}
