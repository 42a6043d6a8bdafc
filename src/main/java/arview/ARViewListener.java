/*
 * Callbacks a panorama view sends to its listener about readiness, location changes, where the
 * view points, and which items are visible or targeted. isSelectable is the only one that returns
 * an answer to the view.
 */
package arview;

import com.meldetec.library.extensions.ar.ARItem;
import com.meldetec.library.extensions.ar.JGARView;

import java.util.ArrayList;

import geo.GeoLocation;

/**
 * Events of the panorama view.
 */
public interface ARViewListener {

    void onPanoramaReady(JGARView view);

    void onLocationChanged(JGARView view, GeoLocation location);

    /**
     * heading: degrees from north the view looks at; range: degrees of the visible width.
     */
    void onOrientationChanged(JGARView view, float heading, float range);

    /**
     * The items within the range of vision.
     */
    void onVisibleItemsChanged(JGARView view, ArrayList<ARItem> items);

    /**
     * The selected item, or an empty list when the selection is cleared.
     */
    void onTargetsChanged(JGARView view, ArrayList<ARItem> targets);

    boolean isSelectable(JGARView view, ARItem item);
}
