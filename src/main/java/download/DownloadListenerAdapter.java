/*
 * Base class for download observers in which every DownloadListener method is already empty, so a
 * subclass that cares only about progress overrides just onProgress.
 */
package download;

import app.guides.GuideItem;
import app.net.DetailInfo;

/**
 * No-op implementation of every callback, so a subclass overrides only the events it needs.
 */
public abstract class DownloadListenerAdapter implements DownloadListener {
    @Override
    public void onProgress(GuideItem item, DetailInfo info, int progress, int size) {
    }

    @Override
    public void onStateChanged(GuideItem item, int status, int error) {
    }

    @Override
    public void onStageChanged(GuideItem item, DetailInfo info, int state) {
    }
}
