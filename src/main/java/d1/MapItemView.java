/*
 * The contract the map uses to add, move, measure and remove a placed view, which also carries a
 * geographic centre and an animated flag.
 */
package d1;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import geo.GeoPoint;

/**
 * A view the map places at a geographic point.
 */
public interface MapItemView {
    void setPosition(PointF position);

    /**
     * completed runs once the view has its size.
     */
    void addTo(ViewGroup target, int z, Runnable completed);

    /**
     * The rectangle the view covers when placed at that point.
     */
    RectF getBoundsAt(PointF position);

    void removeFrom(ViewGroup target);

    GeoPoint getGeoCenter();

    void setAnimated(boolean animated);

    void setOnClickListener(View.OnClickListener listener);
}
