/*
 * Three callbacks for one guide's download: progress against size, status changes with an error
 * code, and stage changes, each carrying the GuideItem concerned.
 */
package download;

import app.guides.GuideItem;
import app.net.DetailInfo;

/**
 * Download events of one guide, on the main looper.
 */
public interface DownloadListener {
    void onProgress(GuideItem item, DetailInfo info, int progress, int size);

    void onStateChanged(GuideItem item, int status, int error);

    void onStageChanged(GuideItem item, DetailInfo info, int state);
}
