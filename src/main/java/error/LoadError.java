/*
 * Checked exception holding only a message, passed to GuideListener.onLoadError.
 */
package error;

/**
 * Why a guide's data or marker images could not be loaded.
 */
public class LoadError extends Exception {
    public LoadError(String message) {
        super(message);
    }
}
