/*
 * Callback for a tapped link, passing its LayoutDeepLink.
 */
package app.gallery;

import deeplink.LayoutDeepLink;

public interface LinkClickListener {
    void onLinkClicked(LayoutDeepLink deepLink);
}
