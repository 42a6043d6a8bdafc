/*
 * The single callback ImageLoadTask uses to deliver its result on the main thread.
 */
package gallery;

import app.core.AutoRotation;

/**
 * Receives the image an ImageLoadTask loaded, or null when it could not.
 */
public interface ImageLoadListener {
    void onLoaded(ImageLoadTask task, AutoRotation.ImageDrawable image);
}
