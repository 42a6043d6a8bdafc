/*
 * Callbacks GuideAdapter raises for tile focus, link taps and guide actions.
 */
package app.guide;

import app.guides.GuideItem;
import catalog.LinkGroup;

/**
 * Events of the guide grid.
 */
public interface GuideItemListener {
    void onFocusChanged(GuideAdapter adapter, int position, boolean focus);

    /**
     * position is the adapter position, which counts the guide tiles before the link.
     */
    void onLinkClicked(GuideAdapter adapter, LinkGroup link, int position);

    /**
     * button is the code of the pressed tile button, as GuideHolderListener.onStateChanged gives it.
     */
    void onGuideAction(GuideAdapter adapter, GuideItem guide, int button);
}
