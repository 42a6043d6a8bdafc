/*
 * Callbacks through which SensorHub pushes state codes and location or orientation readings to
 * registered listeners.
 */
package app.sensor;

public interface SensorListener {
	void onLocationStateChanged(SensorHub hub, int state);
	void onOrientationStateChanged(SensorHub hub, int state);
	void onLocationChanged(SensorHub hub, double longitude, double latitude, double altitude);
	void onOrientationChanged(SensorHub hub, float yaw, float pitch, float roll);
}
