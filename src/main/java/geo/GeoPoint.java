/*
 * Mutable coordinate pair with spherical-earth distance and bearing helpers, both of which work in
 * radians internally.
 */
package geo;

/**
 * A geographic point: x is the longitude and y the latitude, in degrees.
 */
public class GeoPoint {

    private static final double EARTH_RADIUS = 6371000.0;

    public double x;
    public double y;

    public GeoPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Great-circle distance in metres.
     */
    public float distanceTo(GeoPoint other) {
        double lat1 = Math.toRadians(y);
        double lat2 = Math.toRadians(other.y);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(other.x - x);
        // Haversine term: two points one degree of latitude apart give 2 × 6371000 × asin(sin
        // 0.5°), about 111195 m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The min keeps rounding from pushing the asin argument above 1.
        return (float) (2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a))));
    }

    /**
     * Initial great-circle bearing to the other point, degrees from north in (-180, 180].
     */
    public float bearingTo(GeoPoint other) {
        double lat1 = Math.toRadians(y);
        double lat2 = Math.toRadians(other.y);
        double dLon = Math.toRadians(other.x - x);
        // atan2 gives 90 for a point due east along the equator and -90 for one due west.
        return (float) Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
    }
}
