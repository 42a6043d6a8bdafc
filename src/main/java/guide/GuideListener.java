/*
 * Callback contract for loading a GuideRepository; each method receives the repository that fired
 * it.
 */
package guide;

import app.guides.GuideRepository;
import app.zalvovex.JsonObject;

import error.LoadError;

import result.RepositoryResult;

import texture.ImageList;

/**
 * Events of a repository load, in this order: options, items, marker images (or the error).
 */
public interface GuideListener {
    void onConfigLoaded(GuideRepository repository, JsonObject options);

    /**
     * result is null when the guide's items could not be read.
     */
    void onLoaded(GuideRepository repository, RepositoryResult result);

    void onImagesLoaded(GuideRepository repository, ImageList imageList);

    /**
     * Carries the LoadError describing the data or images that failed.
     */
    void onLoadError(GuideRepository repository, LoadError error);
}
