/*
 * Callbacks a LocationTracker makes to its one listener: changes in whether a position is being
 * sought or is known, and each position it passes on with the distance moved.
 */
package a2;

import geo.GeoLocation;

public interface LocationListener {
    /**
     * isLocating is true while a position is searched for, hasLocation once one is known.
     */
    void onLocatingChanged(LocationTracker tracker, boolean isLocating, boolean hasLocation);

    /**
     * moved is the distance in metres from the position passed on before.
     */
    void onLocationUpdated(LocationTracker tracker, GeoLocation location, float moved);
}
