/*
 * Represents one marker of the panorama view, built from an optional POI (ItemData) and an
 * optional placement (ARTargetLocation). The view feeds position values in through setPosition and
 * the selected state through setSelected. Both setters notify their own listener lists, and only
 * when the value really changes. The image shown depends on the selected state, and the distance
 * stays unknown (-1) until the first position update.
 */
package com.meldetec.library.extensions.ar;

import java.util.ArrayList;

import geo.GeoPoint;
import guide.ItemData;

/**
 * One marker of the panorama view: a POI with its label, marker images, group, and the distance
 * and selected state that the view works out.
 */
public class ARItem {

    /**
     * Receives the distance (metres) from the view point whenever it changes.
     */
    public interface DistanceListener {
        void onDistanceChanged(ARItem item, float distance);
    }

    public static class DistanceListenerAdapter implements DistanceListener {
        @Override
        public void onDistanceChanged(ARItem item, float distance) {
        }
    }

    /**
     * Receives the selected state (secondary image shown) of the item.
     */
    public interface ArItemListener {
        void onProgress(ARItem item, float progress);

        void onSelectedChanged(ARItem item, boolean selected);
    }

    public static class ArItemAdapter implements ArItemListener {
        @Override
        public void onProgress(ARItem item, float progress) {
        }

        @Override
        public void onSelectedChanged(ARItem item, boolean selected) {
        }
    }

    private final String label;
    private final Object image;
    private final Object selectedImage;
    private final ARTargetLocation target;
    private final ItemData data;
    /**
     * -1 means no distance has been set yet, and hasDistance tests for exactly that. The view
     * skips such items when it draws markers and when it handles taps.
     */
    private float distance = -1;
    private float viewDistance;
    private float bearing;
    private boolean selected;
    private final ArrayList<DistanceListener> distanceListeners = new ArrayList<>();
    private final ArrayList<ArItemListener> listeners = new ArrayList<>();

    public ARItem(String label, String subtitle, Object image, Object selectedImage, ARTargetLocation target,
            ItemData data) {
        // A null label is stored as "", so compareLabel and the label drawing never see null.
        this.label = label != null ? label : "";
        this.image = image;
        this.selectedImage = selectedImage;
        this.target = target;
        this.data = data;
    }

    public String getLabel() {
        return label;
    }

    public Object getImage() {
        // The secondary image is used only while the item is selected and such an image exists.
        // Otherwise the normal image is returned.
        return selected && selectedImage != null ? selectedImage : image;
    }

    public Object getData() {
        return data;
    }

    /**
     * An item with a POI behind it has a card to show.
     */
    public boolean hasDetails() {
        return data != null;
    }

    public int getGroup() {
        // An item without a placement counts as group 0.
        return target != null ? target.getGroup() : 0;
    }

    public int compareLabel(ARItem other) {
        return label.compareToIgnoreCase(other.label);
    }

    public GeoPoint getLocation() {
        return data != null ? data.getLocation() : null;
    }

    public boolean hasDistance() {
        return distance >= 0;
    }

    public float getDistance() {
        return distance;
    }

    /**
     * Degrees from north, seen from the view point.
     */
    public float getBearing() {
        return bearing;
    }

    /**
     * Metres from the point the panorama is seen from.
     */
    float getViewDistance() {
        return viewDistance;
    }

    void setPosition(float distance, float viewDistance, float bearing) {
        this.viewDistance = viewDistance;
        this.bearing = bearing;
        // View distance and bearing are stored silently on every call. Listeners hear only about a
        // change in the user distance, for example from -1 to a first real value.
        if (this.distance != distance) {
            this.distance = distance;
            // Iterating over a copy lets a listener add or remove listeners from inside its
            // callback without breaking the loop.
            for (DistanceListener listener : new ArrayList<>(distanceListeners)) {
                listener.onDistanceChanged(this, distance);
            }
        }
    }

    public boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            // Same copy-before-notify pattern as for distance listeners. The callback only fires
            // on an actual change of state.
            for (ArItemListener listener : new ArrayList<>(listeners)) {
                listener.onSelectedChanged(this, selected);
            }
        }
    }

    public void addDistanceListener(DistanceListener listener) {
        distanceListeners.add(listener);
    }

    public void removeDistanceListener(DistanceListener listener) {
        distanceListeners.remove(listener);
    }

    public void addListener(ArItemListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ArItemListener listener) {
        listeners.remove(listener);
    }
}
