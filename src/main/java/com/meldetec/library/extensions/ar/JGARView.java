/*
 * Draws the visible slice of an equirectangular panorama bitmap and overlays the items as circles
 * with labels. Heading, elevation, field of view and zoom decide the slice; each item's bearing
 * and its nearness to the view point decide its marker. SensorHub events set userLocation and the
 * heading. A manual turn is kept as headingOffset, so that later compass updates turn the view
 * from where the user left it. updatePositions recomputes item geometry and the list of visible
 * items whenever the location, camera point, range or item set changes. orientationChanged redraws
 * the view and reports the heading and the visible width.
 */
package com.meldetec.library.extensions.ar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.core.AutoRotation;
import app.sensor.SensorHub;
import app.sensor.SensorListener;
import arview.ARViewListener;
import geo.GeoLocation;
import geo.GeoPoint;
import texture.ImageList;

/**
 * Stand-in for the OpenGL panorama renderer: a plain View that draws the part of an
 * equirectangular panorama image (360 x 180 degrees) the view looks at, and the items as markers
 * at their bearing from the view point (the camera point, or the user's location when there is
 * none). Orientation and location come from SensorHub; dragging turns the view and pinching zooms
 * it while interactive. It makes the ARViewListener calls with the values it works out.
 */
public class JGARView extends View {

    private ARViewListener listener;
    private AutoRotation bitmapLoader;
    private Bitmap panorama;

    private final ArrayList<ARItem> items = new ArrayList<>();
    private ArrayList<ARItem> visibleItems = new ArrayList<>();
    private ARItem selected;
    private final ArrayList<ARItem> highlighted = new ArrayList<>();

    /**
     * Values at the near end (nearness 1) and far end (nearness 0). Each marker's elevation and
     * size is a linear mix of the two.
     */
    private float heightNear, heightFar, widthNear, widthFar;
    private boolean interactive;

    private float offsetNorth;
    private float fov = 60;
    /**
     * Degrees and zoom factors. With both zoom limits at 1, zoom stays fixed until setZoomLimits
     * widens the range.
     */
    private float minH = -180, maxH = 180, minV = -90, maxV = 90, minZoom = 1, maxZoom = 1;
    private float zoom = 1;
    private float hAngle, vAngle;
    /** Added to the sensor heading, so a drag or setOrientation turns the view from there. */
    private float headingOffset;
    /**
     * Last compass heading from the sensor, in degrees.
     */
    private float sensorHeading;
    private GeoPoint cameraPoint;
    private GeoPoint userLocation;
    private float rangeVision;
    private boolean resumed;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private ValueAnimator centerAnimator;

    private final SensorListener sensorListener = new SensorListener() {
        @Override
        public void onLocationStateChanged(SensorHub hub, int state) {
        }

        @Override
        public void onOrientationStateChanged(SensorHub hub, int state) {
        }

        @Override
        public void onLocationChanged(SensorHub hub, double longitude, double latitude, double altitude) {
            // A new user location moves every item's distance and bearing, so all positions are
            // recomputed.
            userLocation = new GeoPoint(longitude, latitude);
            updatePositions(false);
            if (listener != null) {
                listener.onLocationChanged(JGARView.this, new GeoLocation(longitude, latitude, altitude));
            }
        }

        @Override
        public void onOrientationChanged(SensorHub hub, float yaw, float pitch, float roll) {
            // Yaw arrives in radians. Adding headingOffset keeps any manual turn; with offset 30
            // and a yaw of 100 degrees the view looks at 130.
            sensorHeading = (float) Math.toDegrees(yaw);
            hAngle = clampH(sensorHeading + headingOffset);
            // Pitch is negated so that tilting the device up gives a positive elevation.
            vAngle = clampV((float) Math.toDegrees(-pitch));
            orientationChanged();
        }
    };

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public JGARView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (getWidth() > 0) {
                    // Degrees per pixel. With fov 60, zoom 1 and a width of 1080 this is about
                    // 0.056, so a 100 px drag turns the view about 5.6 degrees.
                    float degPerPx = getVisibleWidth() / getWidth();
                    setOrientation(hAngle + dx * degPerPx, vAngle - dy * degPerPx);
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                ARItem item = findItemAt(e.getX(), e.getY());
                if (item != null) {
                    selectItem(item);
                }
                // The tap is consumed only when it hit a marker.
                return item != null;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Pinch scales the current zoom multiplicatively, and the result is clamped to the
                // zoom limits.
                setZoom(zoom * detector.getScaleFactor(), false);
                return true;
            }
        });
    }

    public void setListener(ARViewListener listener) {
        this.listener = listener;
    }

    /**
     * Gives the display scale used for the marker sizes.
     */
    public void setBitmapLoader(AutoRotation loader) {
        this.bitmapLoader = loader;
    }

    /**
     * Markers are drawn as plain circles, so the atlas of marker images is not read.
     */
    public void setImageListGL(ImageList imageList) {
    }

    /**
     * Marker elevation above the horizon, in degrees, for the nearest and farthest items.
     */
    public void setHeightNearARItem(float height) {
        heightNear = height;
    }

    public void setHeightFarARItem(float height) {
        heightFar = height;
    }

    /**
     * Marker size in dp for the nearest and farthest items.
     */
    public void setWidthNearARItem(float width) {
        widthNear = width;
    }

    public void setWidthFarARItem(float width) {
        widthFar = width;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Decodes the encoded image (PNG/JPEG bytes) and reports onPanoramaReady once it is shown.
     */
    public void setPanorama(byte[] image) {
        // The old bitmap is dropped first. A null image therefore leaves the view without a
        // panorama and no ready callback is sent.
        panorama = null;
        if (image != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(image, 0, image.length, options);
            options.inSampleSize = 1;
            // Halves the decoded width until it is at most 4096 px. For a width of 10000, sample
            // size 2 gives 5000, which is still too wide, and 4 gives 2500.
            while (options.outWidth / options.inSampleSize > 4096) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            panorama = BitmapFactory.decodeByteArray(image, 0, image.length, options);
        }
        invalidate();
        if (panorama != null) {
            // Posting delays the callback until after the invalidate just queued, instead of
            // calling the listener from inside setPanorama.
            post(() -> {
                if (listener != null) {
                    listener.onPanoramaReady(this);
                }
            });
        }
    }

    public void setOffsetNorth(float offsetNorth) {
        this.offsetNorth = offsetNorth;
        invalidate();
    }

    public void setFOV(float fov) {
        this.fov = fov;
        invalidate();
    }

    public void setHorizontalLimits(float min, float max) {
        minH = min;
        maxH = max;
        // The current angle is pulled into the new limits, but no orientation change is reported.
        hAngle = clampH(hAngle);
    }

    public void setVerticalLimits(float min, float max) {
        minV = min;
        maxV = max;
        vAngle = clampV(vAngle);
    }

    public void setZoomLimits(float min, float max) {
        minZoom = min;
        // A maximum below the minimum is raised to it, so the clamp range is never empty.
        maxZoom = Math.max(min, max);
        zoom = clampZoom(zoom);
    }

    public void setZoom(float zoom, boolean animated) {
        this.zoom = clampZoom(zoom);
        orientationChanged();
    }

    /**
     * Degrees: the heading the view centre looks at and the elevation above the horizon.
     */
    public void setOrientation(float horizontal, float vertical) {
        hAngle = clampH(horizontal);
        vAngle = clampV(vertical);
        // Records how far the chosen heading is from the sensor. Sensor 90 and a requested 120
        // give an offset of 30, which later sensor updates add back on.
        headingOffset = hAngle - sensorHeading;
        orientationChanged();
    }

    public float getHorizontalOrientation() {
        return hAngle;
    }

    public float getVerticalOrientation() {
        return vAngle;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * The point the panorama was taken from; null uses the user's location.
     */
    public void setCameraPoint(GeoPoint point) {
        cameraPoint = point;
        updatePositions(false);
    }

    /**
     * Metres beyond which items are not shown; 0 or less shows every item.
     */
    public void setRangeVision(float range) {
        rangeVision = range;
        updatePositions(false);
    }

    public void setItems(List<ARItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        // A selected item missing from the new set is deselected without an onTargetsChanged call.
        if (selected != null && !items.contains(selected)) {
            selected.setSelected(false);
            selected = null;
        }
        // true forces onVisibleItemsChanged even if the visible list is the same.
        updatePositions(true);
    }

    /**
     * Makes the item the target (null clears it) and reports it, also when it already was.
     */
    public void selectItem(ARItem item) {
        // The listener can refuse a selection; clearing with null is never refused.
        if (item != null && listener != null && !listener.isSelectable(this, item)) {
            return;
        }
        if (selected != item) {
            if (selected != null) {
                selected.setSelected(false);
                // Removes the highlight left from the old selection, so it does not stay
                // emphasised.
                highlighted.remove(selected);
            }
            selected = item;
            if (item != null) {
                item.setSelected(true);
            }
            invalidate();
        }
        if (listener != null) {
            ArrayList<ARItem> targets = new ArrayList<>(1);
            if (item != null) {
                targets.add(item);
            }
            // Reported even when the selection did not change, as a list of zero or one items.
            listener.onTargetsChanged(this, targets);
        }
    }

    public void setItemHighlighted(ARItem item, boolean highlight) {
        // Removing first means the list never holds the same item twice.
        highlighted.remove(item);
        if (highlight && item != null) {
            highlighted.add(item);
        }
        invalidate();
    }

    /**
     * Turns the view to the item's bearing, and selects it when asked.
     */
    public void centerItem(ARItem item, boolean animate, boolean select) {
        if (item == null) {
            return;
        }
        // Cancels any earlier animation so two animations do not fight over hAngle.
        if (centerAnimator != null) {
            centerAnimator.cancel();
        }
        float from = hAngle;
        // Takes the shorter way round. From 350 to a bearing of 10, angleDiff gives 20, so the
        // target is 370 rather than a 340-degree turn back.
        float to = from + angleDiff(item.getBearing(), from);
        if (animate) {
            centerAnimator = ValueAnimator.ofFloat(from, to).setDuration(500);
            // Each animation frame goes through setOrientation, so clamping, headingOffset and the
            // listener report apply to every step.
            centerAnimator.addUpdateListener(a -> setOrientation((Float) a.getAnimatedValue(), vAngle));
            centerAnimator.start();
        } else {
            setOrientation(to, vAngle);
        }
        if (select) {
            selectItem(item);
        }
    }

    public void onResume() {
        SensorHub hub = SensorHub.getInstance();
        // The resumed flag stops a second registration when onResume is called twice.
        if (!resumed && hub != null) {
            resumed = true;
            hub.addListener(sensorListener, 0, getContext());
            hub.addListener(sensorListener, 2, getContext());
        }
    }

    public void onPause() {
        SensorHub hub = SensorHub.getInstance();
        if (resumed && hub != null) {
            resumed = false;
            hub.removeListener(sensorListener, 0);
            hub.removeListener(sensorListener, 2);
        }
    }

    public void release() {
        // Unregisters from the sensors before dropping state, so late sensor events do not reach a
        // released view.
        onPause();
        if (centerAnimator != null) {
            centerAnimator.cancel();
        }
        items.clear();
        visibleItems.clear();
        highlighted.clear();
        selected = null;
        panorama = null;
        listener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When not interactive, touches get default View handling and neither detector sees them.
        if (!interactive) {
            return super.onTouchEvent(event);
        }
        // The scale detector sees every event. Only the gesture detector's result decides whether
        // the event counts as handled.
        scaleDetector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        float visibleW = getVisibleWidth();
        // Vertical span follows the aspect ratio: 60 degrees wide on a 1080x1920 view gives about
        // 106.7 degrees tall.
        float visibleH = visibleW * h / w;
        if (panorama != null) {
            int bw = panorama.getWidth();
            int bh = panorama.getHeight();
            // Source rectangle size in bitmap pixels. For a 4096 px wide bitmap and 60 visible
            // degrees, srcW is about 682.7.
            float srcW = visibleW * bw / 360f;
            float srcH = Math.min(bh, visibleH * bh / 180f);
            // Left edge in bitmap pixels after wrapping the angle. With hAngle 0, a width of 60
            // and offsetNorth 0, this is mod(-30, 360) = 330 degrees, about 3754.7 px.
            float left = mod(hAngle - visibleW / 2 - offsetNorth, 360) * bw / 360f;
            // 90 minus the elevation is the angle down from the top row. The result is clamped so
            // the source band stays inside the bitmap.
            float top = Math.max(0, Math.min(bh - srcH, (90 - vAngle - visibleH / 2) * bh / 180f));
            // Part that fits before the right edge. In the example, 4096 - 3754.7 = 341.3 px, so
            // the rest is drawn from x = 0 in a second piece.
            float firstW = Math.min(srcW, bw - left);
            src.set((int) left, (int) top, (int) (left + firstW), (int) (top + srcH));
            // The first piece gets a share of the screen width equal to its share of srcW.
            dst.set(0, 0, w * firstW / srcW, h);
            canvas.drawBitmap(panorama, src, dst, paint);
            if (firstW < srcW) {
                src.set(0, (int) top, (int) (srcW - firstW), (int) (top + srcH));
                dst.set(dst.right, 0, w, h);
                canvas.drawBitmap(panorama, src, dst, paint);
            }
        }
        float scale = getScale();
        for (ARItem item : visibleItems) {
            // Items with no distance have never been positioned, so they have no usable bearing.
            if (!item.hasDistance()) {
                continue;
            }
            float near = nearness(item);
            float size = (widthFar + (widthNear - widthFar) * near) * scale;
            float x = markerX(item, w, visibleW);
            float y = markerY(item, h, visibleH, near);
            // A margin of one marker size lets markers partly on screen still be drawn.
            if (x < -size || x > w + size) {
                continue;
            }
            boolean emphasis = item == selected || highlighted.contains(item);
            paint.setColor(emphasis ? Color.rgb(230, 120, 20) : Color.rgb(30, 90, 200));
            // The selected or highlighted item is drawn with radius 0.6 size instead of 0.5.
            canvas.drawCircle(x, y, emphasis ? size * 0.6f : size / 2, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(12 * scale);
            paint.setTextAlign(Paint.Align.CENTER);
            // The label sits below the circle, 14 dp under its lower edge.
            canvas.drawText(item.getLabel(), x, y + size / 2 + 14 * scale, paint);
        }
    }

    private ARItem findItemAt(float px, float py) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return null;
        }
        float visibleW = getVisibleWidth();
        float visibleH = visibleW * h / w;
        float scale = getScale();
        ARItem found = null;
        float best = Float.MAX_VALUE;
        for (ARItem item : visibleItems) {
            if (!item.hasDistance()) {
                continue;
            }
            float near = nearness(item);
            float radius = (widthFar + (widthNear - widthFar) * near) * scale / 2;
            float dx = markerX(item, w, visibleW) - px;
            float dy = markerY(item, h, visibleH, near) - py;
            float d = dx * dx + dy * dy;
            // Among markers whose radius contains the tap, the one with the closest centre wins.
            if (d <= radius * radius && d < best) {
                best = d;
                found = item;
            }
        }
        return found;
    }

    private float markerX(ARItem item, int w, float visibleW) {
        // Screen x is proportional to the angle from the view centre. A bearing of 20 with hAngle
        // 0, width 60 and w 1080 lands at 540 + 360 = 900.
        return w / 2f + angleDiff(item.getBearing(), hAngle) / visibleW * w;
    }

    private float markerY(ARItem item, int h, float visibleH, float near) {
        float elevation = heightFar + (heightNear - heightFar) * near;
        // Higher elevations go up the screen, because screen y grows downward.
        return h / 2f - (elevation - vAngle) / visibleH * h;
    }

    /**
     * 1 for an item at the view point, 0 at the range of vision (1 km when there is none).
     */
    private float nearness(ARItem item) {
        // With no range set, 1 km is the scale. A view distance of 250 m then gives a nearness of
        // 0.75, and anything at 1 km or more gives 0.
        float range = rangeVision > 0 ? rangeVision : 1000;
        return 1 - Math.min(1, item.getViewDistance() / range);
    }

    /**
     * Works out each item's bearing from the view point, its distance from the user (from the view
     * point while the user's location is unknown) and the items within the range of vision, and
     * reports the list when it changed (or always, for a new item set).
     */
    private void updatePositions(boolean itemsChanged) {
        // Bearings are taken from the camera point when there is one. Distances are measured from
        // the user when the user's location is known.
        GeoPoint viewPoint = cameraPoint != null ? cameraPoint : userLocation;
        GeoPoint distancePoint = userLocation != null ? userLocation : viewPoint;
        ArrayList<ARItem> visible = new ArrayList<>(items.size());
        for (ARItem item : items) {
            GeoPoint location = item.getLocation();
            // Items without a location, or any item while there is no view point, keep their old
            // values and always count as visible.
            if (viewPoint != null && location != null) {
                float viewDistance = viewPoint.distanceTo(location);
                item.setPosition(distancePoint.distanceTo(location), viewDistance,
                        mod(viewPoint.bearingTo(location), 360));
                // Items beyond the range are positioned but left out of the visible list.
                if (rangeVision > 0 && viewDistance > rangeVision) {
                    continue;
                }
            }
            visible.add(item);
        }
        invalidate();
        // ARItem does not override equals, so this compares the same item objects in the same
        // order.
        if (itemsChanged || !visible.equals(visibleItems)) {
            visibleItems = visible;
            if (listener != null) {
                // The listener receives a copy, so it cannot change the view's own list.
                listener.onVisibleItemsChanged(this, new ArrayList<>(visible));
            }
        }
    }

    private void orientationChanged() {
        invalidate();
        if (listener != null) {
            // The heading is normalised to [0, 360) for the listener, although hAngle itself may
            // lie outside that range.
            listener.onOrientationChanged(this, mod(hAngle, 360), getVisibleWidth());
        }
    }

    private float getVisibleWidth() {
        // Zoom narrows the view: fov 60 at zoom 2 shows 30 degrees.
        return fov / zoom;
    }

    private float getScale() {
        // Falls back to the display density when no loader is set.
        return bitmapLoader != null ? bitmapLoader.getScale() : getResources().getDisplayMetrics().density;
    }

    private float clampH(float angle) {
        // A span of 360 or more means no horizontal limit, so the heading may run past 360 freely.
        return maxH - minH >= 360 ? angle : Math.max(minH, Math.min(maxH, angle));
    }

    private float clampV(float angle) {
        return Math.max(minV, Math.min(maxV, angle));
    }

    private float clampZoom(float value) {
        return Math.max(minZoom, Math.min(maxZoom, value));
    }

    /**
     * The signed difference a - b in (-180, 180].
     */
    static float angleDiff(float a, float b) {
        float d = mod(a - b, 360);
        // Maps into (-180, 180]. angleDiff(10, 350) is 20 and angleDiff(350, 10) is 340 - 360 =
        // -20.
        return d > 180 ? d - 360 : d;
    }

    private static float mod(float value, float m) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30, which is shifted up to
        // 330.
        float r = value % m;
        return r < 0 ? r + m : r;
    }
}
