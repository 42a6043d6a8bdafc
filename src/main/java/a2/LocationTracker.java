/*
 * Wraps SensorHub location events for one LocationListener and keeps the last state and the last
 * position passed on. start registers the tracker with the hub under a capture mode, and pause and
 * resume remove and restore that registration. release drops the listener, so resume does nothing
 * until start is called again. Each new position is held back until it has moved past the
 * threshold.
 */
package a2;

import android.content.Context;

import app.sensor.SensorHub;
import app.sensor.SensorListener;

import geo.GeoLocation;

/**
 * Follows the device position through SensorHub and hands it to one listener. A new position is
 * passed on only when it moved at least the threshold, in metres, from the last one passed on.
 */
public class LocationTracker implements SensorListener {

    private final Context context;
    private LocationListener listener;
    private int captureMode;
    private float threshold;
    private boolean running;
    /**
     * The last state from the hub; 1 is reported as locating and 2 as having a position.
     */
    private int state;
    /**
     * The last position passed on, not the last one received; it is null until the first fix and
     * again after state 0.
     */
    private GeoLocation location;

    public LocationTracker(Context context) {
        this.context = context;
        SensorHub.init(context.getApplicationContext());
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public void start(LocationListener listener, int captureMode) {
        // Unregisters under the old capture mode before that mode is replaced, so the hub never
        // keeps a registration the tracker can no longer remove.
        pause();
        this.listener = listener;
        this.captureMode = captureMode;
        resume();
    }

    public void resume() {
        // The running flag keeps the tracker from being added to the hub twice, and nothing is
        // registered while there is no listener.
        if (!running && listener != null) {
            running = true;
            SensorHub.getInstance().addListener(this, captureMode, context);
        }
    }

    public void pause() {
        if (running) {
            running = false;
            SensorHub.getInstance().removeListener(this, captureMode);
        }
    }

    /**
     * Sends the current state and the last position again.
     */
    public void update() {
        if (listener != null) {
            listener.onLocatingChanged(this, state == 1, location != null);
            if (location != null)
                listener.onLocationUpdated(this, location, 0f);
        }
    }

    public void release() {
        pause();
        listener = null;
    }

    @Override
    public void onLocationStateChanged(SensorHub hub, int state) {
        this.state = state;
        if (state == 0)
            location = null;
        if (listener != null)
            listener.onLocatingChanged(this, state == 1, state == 2);
    }

    @Override
    public void onOrientationStateChanged(SensorHub hub, int state) {
    }

    @Override
    public void onLocationChanged(SensorHub hub, double longitude, double latitude, double altitude) {
        GeoLocation newLocation = new GeoLocation(longitude, latitude, altitude);
        // The first fix counts as moving exactly the threshold, so it is always passed on. A
        // skipped fix leaves location unchanged, so small steps add up: with a threshold of 10,
        // fixes 7 m and then 14 m from the stored point give one update, at 14.
        float moved = location != null ? location.getPoint().distanceTo(newLocation.getPoint()) : threshold;
        if (location == null || moved >= threshold) {
            location = newLocation;
            if (listener != null)
                listener.onLocationUpdated(this, location, moved);
        }
    }

    @Override
    public void onOrientationChanged(SensorHub hub, float yaw, float pitch, float roll) {
    }
}
