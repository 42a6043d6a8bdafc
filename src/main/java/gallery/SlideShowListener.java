/*
 * Both hooks are empty here, so a subclass overrides only the one it needs; the state values are
 * GalleryListener's 0, 1 and 2.
 */
package gallery;

/**
 * Gallery listener that ignores scrolling and passes the selection and slide show state on to
 * onSlideChanged and onStateChanged.
 */
public class SlideShowListener implements GalleryListener {
    @Override
    public void onScroll(float scroll, Object previous, Object current, Object next) {
    }

    @Override
    public void onItemSelected(int position, Object item) {
        onSlideChanged(position, item);
    }

    @Override
    public void onSlideShowStatusChanged(int state) {
        onStateChanged(state);
    }

    public void onSlideChanged(int position, Object item) {
    }

    public void onStateChanged(int state) {
    }
}
