/*
 * Empty implementation of all four GuideListener callbacks. It is not abstract, so it can be
 * created directly as a listener that ignores every event.
 */
package guide;

import app.guides.GuideRepository;
import app.zalvovex.JsonObject;

import error.LoadError;

import result.RepositoryResult;

import texture.ImageList;

public class GuideListenerAdapter implements GuideListener {
    @Override
    public void onConfigLoaded(GuideRepository repository, JsonObject options) {
    }

    @Override
    public void onLoaded(GuideRepository repository, RepositoryResult result) {
    }

    @Override
    public void onImagesLoaded(GuideRepository repository, ImageList imageList) {
    }

    @Override
    public void onLoadError(GuideRepository repository, LoadError error) {
    }
}
