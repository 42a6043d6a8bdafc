/*
 * Callbacks a guide tile sends to its owner: a plain tap, focus gained or lost, and the action
 * number of a pressed button.
 */
package guideview;

import holders.GuideHolder;

/**
 * Events of a guide tile.
 */
public interface GuideHolderListener {
    void onGuideClick(GuideHolder holder);

    void onGuideSelected(GuideHolder holder, boolean selected);

    /**
     * A button of the tile was pressed: 2 download or update, 3 open, 10 delete, 11 cancel, 0 a
     * guide that is not available yet.
     */
    void onStateChanged(GuideHolder holder, int state);
}
