/*
 * Listener of a gallery view in which only onScroll is required; the selection and slide show
 * callbacks have empty defaults that implementers override as needed.
 */
package gallery;

/**
 * Receives the scroll, selection and slide show state of a gallery view.
 */
public interface GalleryListener {
    /**
     * scroll is positive while moving toward the next item; the items are those of the left,
     * current and right slots.
     */
    void onScroll(float scroll, Object previous, Object current, Object next);

    default void onItemSelected(int position, Object item) {
    }

    /**
     * state is 0 stopped, 1 paused, 2 running.
     */
    default void onSlideShowStatusChanged(int state) {
    }
}
