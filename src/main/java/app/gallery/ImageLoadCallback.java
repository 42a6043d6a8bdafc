package app.gallery;

import deeplink.LayoutDeepLink;

public interface ImageLoadCallback {
    void onLoaded(LayoutDeepLink deepLink);
}
