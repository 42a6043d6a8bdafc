/*
 * Image view for the full-screen gallery. It sends every touch to its own pinch detector and
 * scales the whole view, not the drawable, between 1x and 4x. setImageInfo is what resets that
 * scale when the shown item changes.
 */
package gallery;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import app.core.AutoRotation;
import app.gallery.ImageItem;

/**
 * Full-screen image that fits the screen and zooms with a pinch (1x to 4x).
 */
public class ZoomImageView extends ImageView {

    private float zoom = 1;

    private final ScaleGestureDetector scaleDetector;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the running zoom by the gesture's factor and clamps the result: 3.5 ×
                // 1.5 = 5.25 becomes 4.
                zoom = Math.max(1, Math.min(4, zoom * detector.getScaleFactor()));
                setScaleX(zoom);
                setScaleY(zoom);
                return true;
            }
        });
    }

    /**
     * The loaded image shown, or null while none is.
     */
    public AutoRotation.ImageDrawable getImageDrawable() {
        return getDrawable() instanceof AutoRotation.ImageDrawable ? (AutoRotation.ImageDrawable) getDrawable() : null;
    }

    /**
     * Takes the item about to be shown: the zoom goes back to 1x, and its title describes the
     * view.
     */
    public void setImageInfo(ImageItem item) {
        zoom = 1;
        setScaleX(1);
        setScaleY(1);
        setContentDescription(item != null ? item.getTitle() : null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Always returns true, so the view keeps receiving the rest of each gesture.
        return true;
    }
}
