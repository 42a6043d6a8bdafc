package app.sensor;

/**
 * Each state callback receives 0 (stopped), 1 (searching) or 2 (active), along with the reporting
 * hub.
 */
public interface SensorListener {
	void onLocationStateChanged(SensorHub sensorManager, int state);
	void onOrientationStateChanged(SensorHub sensorManager, int state);
	void onLocationChanged(SensorHub sensorManager, double longitude, double latitude, double altitude);
	void onOrientationChanged(SensorHub sensorManager, float yaw, float pitch, float roll);
}
