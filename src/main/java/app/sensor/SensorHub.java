/*
 * Singleton that shares the device rotation vector sensor and fused location updates among
 * listeners, which are grouped by capture mode. addListener starts the needed source when a mode
 * gets its first listener, and removeListener stops it when the last listener leaves. Modes 0 and
 * 1 share one sensor registration. Sensor events and location results update shared fields (the
 * orientation angles, the last Location and the two state codes), and state changes and new
 * readings go out to the listeners of the matching modes. simulateLocation replaces real fixes
 * with pushed values until disableSimulation. init must run before getInstance returns a hub.
 */
package app.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;

// Capture modes 0 and 1 are orientation, 2 is location.
// Location and orientation states: 0 = stopped, 1 = searching, 2 = active.
public class SensorHub implements SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * The rotation vector sensor while it is registered; null before start, after stop, or when
     * the device has none.
     */
    private Sensor sensor;
    private LocationManager locationManager;
    private LocationCallback locationCallback;
    // Orientation sensor
    private boolean sensorRegistered;
    // Location updates requested from the fused client
    private boolean locationActive;
    private LocationRequest locationRequest;
    /**
     * 4x4 buffers, reused on every event; getRotationMatrixFromVector and remapCoordinateSystem
     * both accept 16-element arrays.
     */
    private float[] rotationMatrix = new float[16];
    private float[] remappedMatrix = new float[16];
    /**
     * Last published angles in radians. While searching, it also holds the previous reading for
     * the stability check.
     */
    private float[] baseOrientation = new float[3];
    /**
     * Scratch output of getOrientation while searching, compared against baseOrientation.
     */
    private float[] orientation = new float[3];
    /**
     * Set by startSensor so that the first event after a start is thrown away without being
     * compared.
     */
    private boolean primed;
    /**
     * While true, location comes only from simulateLocation and real fixes are ignored.
     */
    private boolean simulated;
    /**
     * True while location capture is on, real or simulated; it keeps startGps and stopCaptureGps
     * from running twice.
     */
    private boolean started;
    private SensorManager sensorManager;
    /**
     * One list per capture mode, indexed 0 to 2. listenerCounts tracks each list's size and gates
     * the notify loops.
     */
    private ArrayList[] listeners;
    private int[] listenerCounts;
    /**
     * Built once by buildLocationClient and then kept. stopLocationClient disconnects it without
     * clearing it, so a later start reconnects the same client.
     */
    private GoogleApiClient apiClient;
    private Location location;
    /**
     * Source of last-known and continuous fixes; created together with apiClient.
     */
    private FusedLocationProviderClient fusedClient;
    private int gpsState;
    private int orientationState;
    private static SensorHub instance;

    private SensorHub(Context context) {

        // Each batch of fused updates is passed to handleLocation as its newest fix only.
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                handleLocation(result.getLastLocation());
            }
        };

        if (context == null) {
            throw new NullPointerException("Sensor Manager - Context is null");
        }
        simulated = false;
        location = null;
        gpsState = 0;
        orientationState = 0;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorRegistered = false;
        started = false;

        // Slot i holds the listeners of capture mode i.
        listeners = new ArrayList[3];
        listenerCounts = new int[3];

        for (int i= 0; i < 3; i++) {
            listenerCounts[i] = 0;
            listeners[i] = new ArrayList<SensorListener>();
        }

        apiClient = null;
        locationActive = false;
    }

    /**
     * Brings a newly added listener up to date. It gets the current state code and, when that
     * state is active, the latest value, so it does not wait for the next change.
     */
    private void notifyListener(SensorListener sensorListener, int captureMode) {

		if(captureMode == 2) {
            //If listening type is for location
            //send current location state and update listener about
            //last known location
            sensorListener.onLocationStateChanged(this, gpsState);
            if(gpsState == 2 && location != null)
                sensorListener.onLocationChanged(this, location.getLongitude(), location.getLatitude(), location.getAltitude());
        }
		else {
            //If listening type is for orientation
            //send current orientation state
            sensorListener.onOrientationStateChanged(this, orientationState);
            //and if orientation sensor is active, send also current orientation values
			if(orientationState == 2)
                sensorListener.onOrientationChanged(this, baseOrientation[0], baseOrientation[1], baseOrientation[2]);
		}
	}

    private void startGpsUpdates()
    {
    }

    private void stopGpsUpdates()
    {
    }

    /**
     * Sends the stored fix to mode 2 listeners only when there is one and the state is active.
     */
    private void notifyLocation()
    {
        if(location != null && gpsState == 2 && listenerCounts[2] > 0)
        {
            for (SensorListener sensorListener : (ArrayList<SensorListener>) listeners[2])
            {
                sensorListener.onLocationChanged(this, location.getLongitude(),
                        location.getLatitude(), location.getAltitude());
            }
        }
    }

    private void handleLocation(Location newLocation)
    {
        // Real fixes are dropped while simulating, so they cannot overwrite the pushed location.
        if(simulated)
            return;

        // The first fix after searching moves the state to active, which notifies mode 2 listeners
        // before the fix itself is sent.
        if(gpsState == 1)
            setGpsState(2);
        // In the stopped state the fix is discarded.
        if(gpsState == 2)
        {
            location = newLocation;
            notifyLocation();
        }
    }

    private void notifyOrientation() {
        // Modes 0 and 1 both receive orientation, so both lists are walked.
        for(int captureMode = 0; captureMode < 2; captureMode++)
            if(listenerCounts[captureMode] > 0)
                for (SensorListener sensorListener : (ArrayList<SensorListener>) listeners[captureMode]) {
                    sensorListener.onOrientationChanged(this, baseOrientation[0], baseOrientation[1], baseOrientation[2]);
                }
    }

    private void startCapture(int captureMode, Context context)
    {
        //if not any prior listeners have been registered
        if(listeners[captureMode].size() == 0)
        {
            switch(captureMode)
            {
                case 2:
                    startGps(context); //Start location capture
                    started = true;
                    break;
                // Mode 1 shares the sensor with mode 0. If mode 0 already has listeners, the
                // sensor is running and startSensor is not called.
                case 1:
                    if(hasListeners(0))
                        stopGpsUpdates();
                    else
                        startSensor(); // Start orientation sensor
                    break;
                case 0:
                    startSensor(); // Start orientation sensor
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Mode 2 listeners are told only of an actual change, so repeated calls with the same code are
     * silent.
     */
    private void setGpsState(int state) {
		if(gpsState != state) {
            gpsState = state;

            if(listenerCounts[2] > 0)
                for (SensorListener sensorListener : (ArrayList<SensorListener>) listeners[2])
                    sensorListener.onLocationStateChanged(this, state);
        }
	}

    /**
     * Both orientation modes hear each change; calls with the current code do nothing.
     */
    private void setOrientationState(int state) {
        if(orientationState != state) {
			orientationState = state;
            for(int captureMode = 0; captureMode < 2; captureMode++)
                if(listenerCounts[captureMode] > 0)
                    for (SensorListener sensorListener : (ArrayList<SensorListener>) listeners[captureMode])
                        sensorListener.onOrientationStateChanged(this, state);
		}
    }

    private void stopCapture(int captureMode) {
        //If no other listeners have been added
		if(listeners[captureMode].size() == 0)
        {
            switch(captureMode)
            {
                case 2:
                    stopCaptureGps();
                    break;
                // The sensor stays registered while mode 0 still has listeners.
                case 1:
                    if(hasListeners(0))
                        startGpsUpdates();
                    else
                        stopSensor();
                    break;
                case 0:
                    // Mode 0 likewise leaves the sensor running while mode 1 is listening.
                    if(!hasListeners(1))
                        stopSensor(); // Stop orientation sensor
                    break;
                default:
                    break;
            }
		}
	}

    /**
     * Fused update requests are removed before disconnecting, and apiClient is kept for reuse.
     */
    private void stopLocationClient() {
        if (apiClient != null) { //Disconnect the API client
            updateLocationRequests(false);
            apiClient.disconnect();
        }
    }

    private void stopCaptureGps() {

        // The state goes to stopped first so that listeners hear it. A simulated session has no
        // real client to stop.
        if (started) {
            setGpsState(0);
            if (!simulated)
                stopLocationClient();
            started = false;
        }
    }

    private void stopSensor()
    {
        if(sensorRegistered)
        {
            // With no sensor there is nothing to unregister, but the state and the flag are still
            // reset.
            if(sensorManager != null && sensor != null) {
                sensorManager.unregisterListener(this);
                sensor = null;
            }
            setOrientationState(0);
            sensorRegistered = false;
        }
    }

    private void startLocation(Context context)
    {
        // The state stays searching until onConnected and a fix arrive. If the client cannot be
        // built, no connect happens and the state stays searching.
        setGpsState(1);
        if(buildLocationClient(context))
            apiClient.connect();
    }

    private void startGps(Context context) {
        if (!started) {
            // A simulated session is active at once, because its values come from
            // simulateLocation.
            if (simulated)
                setGpsState(2);
            else
                startLocation(context);
            started = true;
        }
    }

    private void startSensor()
    {
        if(!sensorRegistered) {
            setOrientationState(1);
            primed = true;
            // If the device has no rotation vector sensor, nothing is registered and no events
            // arrive, so the state stays searching.
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if(sensor != null)
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            sensorRegistered = true;
        }
    }

    public static SensorHub getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the hub, and later calls ignore their context. Until then
     * getInstance returns null.
     */
    public static void init(Context context) {
        if (instance == null)
            instance = new SensorHub(context);
    }

    private boolean hasListeners(int captureMode)
    {
        return listeners[captureMode].size() > 0;
    }

    /**
     * The fused client is called only when the wanted state differs from locationActive, so
     * repeated true or false calls neither duplicate nor repeat requests. Updates are delivered on
     * the main looper.
     */
    private synchronized void updateLocationRequests(boolean active )
    {
        if(active != locationActive)
        {
            locationActive = active;
            if(locationActive)
                fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            else
                fusedClient.removeLocationUpdates(locationCallback);
        }
    }

    //Build API client for location services
    //Returns true when the client could be built
    private boolean buildLocationClient(Context context) {
        if(apiClient == null) {
            try {
                //Start building API client for location service
                apiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
                locationRequest = LocationRequest.create();
                // Updates come every 2000 ms and are accepted as often as every 1000 ms, at high
                // accuracy.
                locationRequest.setInterval(1000*2);
                locationRequest.setFastestInterval(1000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                fusedClient = LocationServices.getFusedLocationProviderClient(context);

            } catch (Exception e) {
                // Any builder failure leaves apiClient null, so the method returns false and
                // startLocation skips connect.
                apiClient = null;
            }
        }
        return apiClient != null;
    }

    public void removeListener(SensorListener sensorListener, int captureMode) {
        if(captureMode >= 0 && captureMode <= 2)
        {
            // Only a listener actually in the list changes the count and may stop capture. If the
            // same listener was added twice, one occurrence is removed.
            if(listeners[captureMode].remove(sensorListener))
            {
                listenerCounts[captureMode]--;
                stopCapture(captureMode);
            }
        }
        else throw new InvalidParameterException("Sensor Manager removeSensorListener - invalid value for captureMode:"+captureMode);
    }

    public void simulateLocation(double longitude, double latitude, double altitude) {

        // The first call switches modes: a running real client is stopped, the state becomes
        // active and a new Location is created. Later calls only overwrite its values.
        if (!simulated) {
            simulated = true;
            if(started)
                stopLocationClient();
            setGpsState(2);
            location = new Location("Simulated");
        }

        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAltitude(altitude);
        // Stamped with the current wall-clock time in milliseconds.
        location.setTime(new Date().getTime());

        notifyLocation();
    }

    @Override
    public void onConnectionSuspended(int cause) {

        // The state falls back to searching unless it is stopped, and update requests are dropped;
        // onConnected requests them again.
        if(gpsState != 0)
            setGpsState(1); // We'll restart location requests when we re-connect 
        
        updateLocationRequests(false);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {

        // Nothing is requested when capture was stopped before the connection completed.
        if(gpsState != 0) {
            fusedClient.getLastLocation().addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    handleResult((Location)o);
                }

                public void handleResult(Location location)
                {

                    if (location != null) {

                        Date now = new Date();
                        long elapsedMs = now.getTime() - location.getTime();
                        // A cached fix is used only if it is younger than 300000 ms. For example,
                        // one taken 120000 ms ago goes to handleLocation, while one 400000 ms old
                        // is skipped.
                        if (elapsedMs < 1000 * 60 * 5) // 5 Minutes
                            handleLocation(location);
                    }
                    // Continuous updates are requested whether or not the cached fix was usable.
                    updateLocationRequests(true);
                }
            });
        }
    }

    public void addListener(SensorListener sensorListener, int captureMode, Context context) {
        if(captureMode >= 0 && captureMode <= 2)
        {
            // Capture starts while the list is still empty, as startCapture requires. The new
            // listener is caught up by notifyListener and only then added, so state changes fired
            // during startCapture do not reach it as well.
            startCapture(captureMode, context);
            notifyListener(sensorListener, captureMode);
            listenerCounts[captureMode]++;
            listeners[captureMode].add(sensorListener);

        }
        else throw new InvalidParameterException("Sensor Manager addSensorListener - invalid value for captureMode:"+captureMode);
    }

    public boolean isPlayServicesAvailable(Context context) {

        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Also true for a user-resolvable error, so true does not mean the services are usable
        // right now.
        return status == ConnectionResult.SUCCESS || GoogleApiAvailability.getInstance().isUserResolvableError(status);
    }

    public void disableSimulation(Context context) {

        if (simulated) {
            simulated = false;
            // If capture is running, the real client restarts in the searching state. The
            // simulated Location stays stored until a real fix replaces it.
            if (started) {
                setGpsState(1);
                startLocation(context);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {

            // Events that arrive after the sensor was stopped are ignored.
            if(orientationState == 0)
                return;

            // calculate th rotation matrix

            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

            // Keeps X and uses Z as the new Y, so the angles describe the device held upright
            // rather than lying flat.
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);

            if(orientationState == 1) {

                SensorManager.getOrientation(remappedMatrix, orientation);

                // The first reading after a start is dropped entirely, without updating
                // baseOrientation.
                if(primed) {
                    primed = false;
                    return;
                }

                // Total absolute change in radians across the three angles. For example, previous
                // (0.10, 0.00, 0.00) and new (0.20, 0.05, 0.00) give 0.15, which is below
                // 0.2617994 (about 15 degrees), so the state becomes active and listeners are
                // notified. A change of 0.30 keeps searching.
                float valueChanged = Math.abs(orientation[0] - baseOrientation[0]) + Math.abs(orientation[1] - baseOrientation[1]) + Math.abs(orientation[2] - baseOrientation[2]);
                // Stored before the threshold test, so the next event is compared with this one.
                System.arraycopy(orientation, 0, baseOrientation, 0, 3);

                if (valueChanged > 0.2617994f)
                    return;
                else
                    setOrientationState(2);
            }
            else
                SensorManager.getOrientation(remappedMatrix, baseOrientation);

            notifyOrientation();
        }
    }

    public boolean isGpsOrNetworkEnabled(Context context) {

        // LocationManager is looked up once and cached. GPS is tried first, then the network
        // provider, and an exception from either is logged and counted as disabled.
        if (locationManager == null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try {
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                return true;
        } catch(Exception ex) {
            Log.e("SensorManager", "Location Manager for GPS unavailable");
        }

        try {
            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                return true;
        } catch(Exception ex) {
            Log.e("SensorManager", "Location Manager for Network unavailable");
        }

        return false;
    }

    public boolean checkPlayServices(Activity activity) {

        if (activity == null)
            return false;

        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // Returns true only on success. For a user-resolvable error it also shows the error dialog
        // with request code 0, but it still returns false.
        if (resultCode == ConnectionResult.SUCCESS)
            return true;

        if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
            GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, 0).show();
        }
        return false;
    }

}
