/*
 * Immutable pairing of a point and an altitude; the constructor takes longitude before latitude,
 * matching GeoPoint's x and y.
 */
package geo;

/**
 * A position reported by the location source: the point and its altitude in metres.
 */
public class GeoLocation {

    private final GeoPoint point;
    private final double altitude;

    public GeoLocation(double longitude, double latitude, double altitude) {
        this.point = new GeoPoint(longitude, latitude);
        this.altitude = altitude;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public double getAltitude() {
        return altitude;
    }
}
