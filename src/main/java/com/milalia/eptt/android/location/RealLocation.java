package com.milalia.eptt.android.location;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Date;
import java.util.List;

/**
 * Location source backed by a Google Play services LocationClient. Three requesters share one
 * client: a one-shot core request (coreWantsTracking), periodic core tracking (coreActiveTracking)
 * and UI real-time tracking (uiWantsTracking). The client runs while any of them is set. Most
 * state changes are posted to handler, so they run in order on the thread that created this
 * object.
 */
public class RealLocation implements
        Location,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = "RL";

    /**
     * Implement this interface in caller ctx to listen to
     * location service state.
     */
    public interface ServiceListener {
        void providerStateChange(boolean enabled);

    }

    /**
     * Map scale =1/1000000
     */
    public static final int MAP_SCALE = 1000000;

    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Added to the request interval to get the watchdog timeout. If no fix arrives within it, the
     * client is recreated.
     */
    private static final int LOC_CHANGE_TIMEOUT = 5000;

    /** 20 seconds */
    private static final int MIN_LOCATION_UPDATE_TIME = 20000;

    /** 1 second */
    public static final int DEFAULT_LOCATION_SAMPLE_TIME = 1000;

    private Context ctx;
    private Util util;
    private LocationClient locationClient = null;
    private LocationRequest locationRequest = null;

    /**
     * Best fix since the last activation. It is cleared on activation and whenever device location
     * is found off.
     */
    private android.location.Location currentLocation = null;

    private ServiceListener serviceListener = null;
    private final Handler handler = new Handler();

    /**
     * Boolean to control enabling and disabling.
     */
    private boolean isStopping;

    /**
     * Core wants location updates
     */
    private boolean coreWantsTracking = false;

    /**
     * Core wants active location updates
     */
    private boolean coreActiveTracking = false;

    /**
     * UI wants real location updates indication
     */
    private boolean uiWantsTracking = false;

    /** Last known location service state: 0 = off, 1 = on */
    private int lastLocationState = 0;
    /**
     * Set when updating is activated and when the client connects. deactivateLocationUpdating
     * keeps the client for MIN_LOCATION_UPDATE_TIME after this.
     */
    private long currentUpdateStartTime = 0;

    /**
     * Time of the last fix passed to coreObserver. It is reset to 0 when the core period changes,
     * so the next fix is sent at once.
     */
    private long lastSampleTime;
    /**
     * Period from startTracking, in ms. It is the request interval only when periodic core
     * tracking is the sole requester.
     */
    private long activeSamplePeriod;

    /** sample period in milliseconds */
    private long samplePeriod;

    private Util.Timer locChangeTimer;

    private Observer coreObserver = null;
    private Observer uiObserver = null;

    public RealLocation(Context ctx, Util util) {
        this.ctx = ctx;
        this.util = util;
        Debugger.i(TAG, "RealLocation init");
    }

    @Override
    public void registerObserver(Observer observer) {
        coreObserver = observer;
    }

    public void registerUiObserver(Observer observer) { uiObserver = observer; }

    /**
     * Register the listener.
     */
    public void setServiceListener(ServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    /**
     * isStopping makes deactivateLocationUpdating and changeLocationUpdating return early. It
     * stays set until startLocClient creates a new client.
     */
    public synchronized void realStop() {
        Debugger.i(TAG, "realStop");
        stopLocChangeTimer();
        isStopping = true;
        uiWantsTracking = false;
        coreWantsTracking = false;
        coreActiveTracking = false;
        stopLocClient();
    }

    public boolean startRealTimeTracking() {
        // Real-time tracking needs a UI observer; without one nothing starts.
        if ( uiObserver == null) {
            return false;
        }
        if ( ! uiWantsTracking) {
            // True when the period is already the default, so the request is reissued only if the
            // period actually differs.
            final boolean unchanged = (samplePeriod == DEFAULT_LOCATION_SAMPLE_TIME);
            samplePeriod = DEFAULT_LOCATION_SAMPLE_TIME;
            uiWantsTracking = true;

            // The client is started only when no other requester has it running; otherwise the
            // running client is reused.
            if ( ! coreWantsTracking && ! coreActiveTracking) {
                activateLocationUpdating();
            } else if ( ! unchanged) {
                changeLocationUpdating();
            }
        }
        return true;
    }

    public void stopRealTimeTracking() {
        uiWantsTracking = false;
        deactivateLocationUpdating();
    }

    /**
     * Both the latitude and the longitude bits must be set.
     */
    public static boolean coordinatesValid(LocationInfo location) {
       return location != null
               && (location.valid & LocationInfo.IS_VALID_LONGITUDE) == LocationInfo.IS_VALID_LONGITUDE
               && (location.valid & LocationInfo.IS_VALID_LATITUDE)  == LocationInfo.IS_VALID_LATITUDE;
    }

    /**
     * This method implements the interface in Location.java.
     * This method will call handler.post and return. The posted
     * runnable may call activateLocationUpdating().
     * @return always true.
     */
    @Override
    public boolean updateCurrentLocation() {

        handler.post(new Runnable() {

            @Override
            public void run() {
                Debugger.i(TAG, "updateCurrentLocation: core=" + coreWantsTracking
                        + ", coreActive=" + coreActiveTracking + ", ui=" + uiWantsTracking);
                // Repeated calls do nothing until getCurrentLocation(true) clears
                // coreWantsTracking.
                if (! coreWantsTracking) {
                    // Core wants current location: make interval default
                    final boolean unchanged = (samplePeriod == DEFAULT_LOCATION_SAMPLE_TIME);
                    samplePeriod = DEFAULT_LOCATION_SAMPLE_TIME;
                    coreWantsTracking = true;

                    if ( ! uiWantsTracking && ! coreActiveTracking) {
                        activateLocationUpdating();
                    } else if ( ! unchanged) {
                        changeLocationUpdating();
                    }
                }

            }
        });
        return true;
    }

    /**
     * This method implements the interface in Location.java.
     * This method will call handler.post, which will later call
     * deactivateLocationUpdating, and immediately returns the
     * current location info.
     * @param disableUpdating True when need to disable location updating
     *                        when finished.
     * @return location info, with no valid flags when there is no location.
     */
    @Override
    public LocationInfo getCurrentLocation(final boolean disableUpdating) {
        Debugger.i(TAG, "getCurrentLocation: disable=" + disableUpdating
                        + ", ui=" + uiWantsTracking);
        // The fix is read now, before the posted deactivation runs. With no fix yet, the result
        // has valid == 0.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With disableUpdating false, coreWantsTracking stays set, so deactivation can
                // only adjust the interval.
                if (disableUpdating) {
                    coreWantsTracking = false;
                }
                deactivateLocationUpdating();
            }
        });
        return createLocationInfo(currentLocation);
    }

    /**
     * Implements startTracking (in Location.java).
     * The sample period is stored as samplePeriod, in milliseconds.
     * Posts the work to the handler and returns.
     *
     * @param sample_period where sample_period is in seconds.
     * @return false when there is no observer, true otherwise.
     */
    @Override
    public boolean startTracking(final int sample_period) {
        if ( coreObserver == null ) {
            Debugger.w(TAG, "Fail startTracking: no observer");
            return false;
        }

        handler.post(new Runnable() {

            public void run() {
                Debugger.i(TAG, "startTracking: " + sample_period
                                + " <- " + samplePeriod / 1000
                                + ", core=" + coreWantsTracking
                                + ", coreActive=" + coreActiveTracking
                                + ", ui=" + uiWantsTracking);

                // sample_period is in seconds; 30 becomes 30000 ms. A value of 255 or more stops
                // periodic tracking instead.
                if (sample_period < 255) {
                    final boolean unchanged = (samplePeriod == sample_period * 1000);
                    if (!unchanged) {
                        lastSampleTime = 0;
                    }
                    activeSamplePeriod = sample_period * 1000;
                    samplePeriod = sample_period * 1000;

                    // This boolean is used to indicate an update
                    // has been requested.
                    if (!coreActiveTracking) {
                        // Activation happens only on the first start after stopTracking. Later
                        // calls reissue the request when the period differs.
                        coreActiveTracking = true;

                        // You are the only one requesting the update.
                        if (!uiWantsTracking && !coreWantsTracking) {
                            activateLocationUpdating();
                            // Send new message to change the interval.
                        } else if (!unchanged) {
                            changeLocationUpdating();
                        }
                    } else if (!unchanged) {
                        changeLocationUpdating();
                    }
                } else {
                    // stopTracking posts its own runnable, so the stop runs after this one
                    // finishes.
                    stopTracking();
                }
            }
        });
        return true;
    }

    /**
     * Implements stopTracking (in Location.java).
     * Posts a call to deactivateLocationUpdating.
     * @return return true.
     */
    @Override
    public boolean stopTracking() {

        Debugger.i(TAG, "stopTracking: core=" + coreWantsTracking
                + ", coreActive=" + coreActiveTracking + ", ui=" + uiWantsTracking);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared on the handler thread, so it is ordered after any startTracking runnable
                // posted earlier.
                coreActiveTracking = false;
                deactivateLocationUpdating();
            }
        });

        return true;
    }

    /** Is Location services available */
    public static boolean isLocationAvailable(Context context) {
        return isLocationAvailableInt(context) == ConnectionResult.SUCCESS;
    }

    private static int isLocationAvailableInt(Context context) {
        final int ret = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        Debugger.i(TAG, "isLocationAvailable: " + ret);
        return ret;
    }

    /** Error dialog if Google Play Services isn't available */
    public static Dialog getErrorDialog(Activity context, int requestCode) {
        final int err = isLocationAvailableInt(context);
        return GooglePlayServicesUtil.getErrorDialog(err, context, requestCode);
    }

    /** Is device location enabled */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isLocationEnabled(Context context) {
        // From KitKat the mode setting is used. A missing setting leaves 0, which equals
        // LOCATION_MODE_OFF, so location reads as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            Debugger.i(TAG, "isLocationEnabled: "
                    + Build.VERSION.SDK_INT + ": locationMode<" + locationMode + ">");
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            final String locationProviders = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Debugger.i(TAG, "isLocationEnabled: "
                    + Build.VERSION.SDK_INT + ": locationProviders<" + locationProviders + ">");
            // Before KitKat, location counts as enabled when any provider is listed.
            return !(locationProviders == null || locationProviders.isEmpty());
        }
    }

    /** Location providers list */
    public List<String> getLocationProviders() {
        LocationManager lm = (LocationManager) ctx.
                getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            // Only enabled providers are returned. The result is null when there is no
            // LocationManager.
            return lm.getProviders(true);
        }
        return null;
    }

    /**
     * Degrees are scaled by MAP_SCALE and truncated: 37.4219983 becomes 37421998. Speed is
     * multiplied by 4: 2.5 becomes 10. Accuracy, altitude and bearing are truncated to int. The
     * time goes from ms to seconds: 12345678 becomes 12345.
     */
    private LocationInfo createLocationInfo(android.location.Location location) {
        LocationInfo info = new LocationInfo();

        info.valid = 0;

        // With no fix, only valid == 0 is meaningful; the other fields are left unset.
        if (location == null) {
            return info;
        }

        info.valid |= LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE;

        info.latitude = (int)(location.getLatitude()*MAP_SCALE);
        info.longitude = (int)(location.getLongitude()*MAP_SCALE);

        if (location.hasAccuracy()) {
            info.accuracy = (int)location.getAccuracy();
            info.valid |= LocationInfo.IS_VALID_ACCURACY;
        }

        if (location.hasSpeed()) {
            info.speed = (int)(location.getSpeed()*4);
            info.valid |= LocationInfo.IS_VALID_SPEED;
        }

        if (location.hasAltitude()) {
            info.altitude = (int)location.getAltitude();
            info.valid |= LocationInfo.IS_VALID_ALTITUDE;
        }

        if (location.hasBearing()) {
            info.heading = (int)location.getBearing();
            info.valid |= LocationInfo.IS_VALID_HEADING;
        }

        info.timestamp = (int)(location.getTime() / 1000);

        return info;
    }

    /**
     * Called by:
     * startRealTimeTracking(), updateCurrentLocation(), startTracking()
     */
    private synchronized void activateLocationUpdating() {
        Debugger.i(TAG, "activateLocationUpdating: core=" + coreWantsTracking
                    + ", coreActive=" + coreActiveTracking + ", ui=" + uiWantsTracking
                    + ", client=" + locationClient);

        // The old fix is dropped, so the first new fix is always accepted. The minimum run time
        // counts from now.
        currentLocation = null;
        currentUpdateStartTime = System.currentTimeMillis();

        updateServiceState();
        // startLocChangeTimer does nothing while a timer exists, so the old one is cancelled first
        // to get a fresh deadline.
        stopLocChangeTimer();
        startLocClient();
        startLocChangeTimer();
    }

    /**
     * Only want to stop the location client if you have to:
     * nobody wants updates and the client has run for more
     * than MIN_LOCATION_UPDATE_TIME. Otherwise, if updates are
     * still wanted and the interval changed, update the request.
     */
    private synchronized void deactivateLocationUpdating() {

        stopLocChangeTimer();

        if (locationClient == null || isStopping) {
            // Not started or stopping
            return;
        }

        final long startTimeDiff = System.currentTimeMillis() - currentUpdateStartTime;
        Debugger.i(TAG, "deactivateLocationUpdating? core=" + coreWantsTracking
                    + ", coreActive=" + coreActiveTracking + ", ui=" + uiWantsTracking
                    + ", diff=" + startTimeDiff);

        // Nobody wants updates, but the client is kept if it started at most 20000 ms ago. It is
        // checked again once that time has passed, and on each later fix.
        if (! coreWantsTracking && ! coreActiveTracking && ! uiWantsTracking
                                && startTimeDiff > MIN_LOCATION_UPDATE_TIME) {
            Debugger.i(TAG, "disconnect from google play services");
            stopLocClient();

        } else if ((coreWantsTracking || coreActiveTracking || uiWantsTracking)
                                      && hasIntervalChanged()) {
            changeLocationUpdating();
        } else if (! coreWantsTracking && ! coreActiveTracking && ! uiWantsTracking) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (! isLocDesired()) {
                        deactivateLocationUpdating();
                    }
                }
            }, MIN_LOCATION_UPDATE_TIME - startTimeDiff + 1);
        }
    }

    /**
     * Called by onLocationChanged().
     * currentLocation is overwritten by newLocation when it is better.
     */
    private void useNewLocation(android.location.Location newLocation) {

        if (isBetterLocation(newLocation, currentLocation)) {
            currentLocation = newLocation;
            printLocation("newLocation set", currentLocation);

            LocationInfo info = createLocationInfo(currentLocation);
            if (coreObserver != null) {
                // Don't update location on too early
                if (currentLocation.getTime() >= lastSampleTime + activeSamplePeriod*9/10) {
                    lastSampleTime = currentLocation.getTime();
                    coreObserver.locationUpdate(info);
                } else {
                    Debugger.i(TAG, "useNewLocation: Skip location update too early: "
                            + currentLocation.getTime() + " > "
                            + lastSampleTime + " + " + activeSamplePeriod*9/10 );
                }
            }

            // The UI gets every accepted fix while real-time tracking is on.
            if (uiWantsTracking && uiObserver != null ) {
                uiObserver.locationUpdate(info);
            }
        } else {
            Debugger.i(TAG, "newLocation: keep old one");
        }
        // Every fix, kept or not, rechecks whether the client can stop or needs a new interval.
        deactivateLocationUpdating();
    }

    /**
     * Called from activateLocationUpdating().
     *
     * Set currentLocation to null when isEnabled is false.
     *
     * Check the last state to see if the state changed.
     *
     * Notify the serviceListener, when the state changes if
     * have serviceListener.
     */
    private void updateServiceState() {
        final boolean isEnabled = isLocationEnabled(ctx);
        Debugger.i(TAG, "updateServiceState locationEnabled=: " + isEnabled);

        if (isEnabled) {

            // The listener hears only transitions. lastLocationState starts at 0, so the first
            // "on" check notifies and the first "off" check does not.
            if (lastLocationState != 1) {
                lastLocationState = 1;
                if (serviceListener != null) {
                    Debugger.i(TAG, "notify listener location service is on");
                    serviceListener.providerStateChange(true);
                }
            }
        } else {
            currentLocation = null;
            if (lastLocationState != 0) {
                lastLocationState = 0;
                if (serviceListener != null) {
                    Debugger.i(TAG, "notify listener location service is off");
                    serviceListener.providerStateChange(false);
                }
            }
        }
    }

    /**
     * Check whether one location fix is better than other.
     */
    private static boolean isBetterLocation(android.location.Location location,
                                            android.location.Location currentBestLocation) {

        printLocation("isBetterLocation: location", location);
        printLocation("isBetterLocation: currentBestLocation", currentBestLocation);

        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        final long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Fixes more than 120000 ms apart are decided by time alone.
        final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        final boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location,
        // use the new location because the user has likely moved.
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        final boolean isLessAccurate = accuracyDelta > 0;
        final boolean isMoreAccurate = accuracyDelta < 0;
        final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        final boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of
        // timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * One-shot core or UI tracking forces 1000 ms. Otherwise the periodic core period is used.
     */
    private long getInterval() {
        return (coreWantsTracking || uiWantsTracking) ?
                DEFAULT_LOCATION_SAMPLE_TIME :
                activeSamplePeriod ;
    }


    /**
     * samplePeriod holds the interval of the last request built, so a difference means the request
     * must be reissued.
     */
    private boolean hasIntervalChanged() {
        return samplePeriod != getInterval();
    }

    private void setLocationRequest() {
        final long interval = getInterval();
        Debugger.i(TAG, "setLocationRequest: " + interval + " <- " + samplePeriod
                            + ", core=" + coreWantsTracking
                            + ", coreActive=" + coreActiveTracking
                            + ", ui=" + uiWantsTracking);

        // Stored so hasIntervalChanged is false right after this request.
        samplePeriod = interval;
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(interval);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private synchronized boolean changeLocationUpdating() {
        boolean res = false;
        Debugger.i(TAG, "changeLocationUpdating: " + samplePeriod);

        stopLocChangeTimer();

        // When skipped, onConnected later builds the request from the current interval.
        if (locationClient == null || isStopping) {
            // Not started yet
            Debugger.i(TAG, "Skip changeLocationUpdating: locationClient is null");
        } else if (!locationClient.isConnected()) {
            Debugger.i(TAG, "Skip changeLocationUpdating: isConnected is false");
        } else {
            setLocationRequest();
            if (locationRequest != null) {
                try {
                    locationClient.requestLocationUpdates(locationRequest, this);
                    res = true;
                } catch (IllegalStateException e) {
                    Debugger.w(TAG, "Fail changeLocationUpdating: requestLocationUpdates: " + e);
                }
            } else {
                Debugger.i(TAG, "Skip changeLocationUpdating: locationRequest is null");
            }
        }
        // Restarted even when skipped, so the watchdog keeps running.
        startLocChangeTimer();

        return res;
    }

    /**
     * Implements GooglePlayServicesClient.ConnectionCallbacks.
     * Start the request location updates and return.
     */
    public void onConnected(Bundle bundle) {
        Debugger.i(TAG, "Connected to google play services");

        // The minimum run time counts from the connection, not only from activation.
        currentUpdateStartTime = System.currentTimeMillis();

        // Returns without requesting updates when the client is gone or not connected.
        if (locationClient == null) {
            // Not started yet
            Debugger.e(TAG, "Fail onConnected: locationClient is null");
            return;
        }
        if (! locationClient.isConnected()) {
            Debugger.w(TAG, "Fail onConnected: isConnected is false");
            return;
        }
        setLocationRequest();
        if (locationRequest == null) {
            Debugger.e(TAG, "Fail onConnected: locationRequest is null");
        } else {
            try {
                locationClient.requestLocationUpdates(locationRequest, this);
            } catch (IllegalStateException e) {
                Debugger.w(TAG, "Fail onConnected: requestLocationUpdates: " + e);
            }
        }
    }

    /**
     * Implement GooglePlayServicesClient.ConnectionCallbacks
     * Disconnect.
     */
    public void onDisconnected() {

        Debugger.i(TAG, "Disconnected from google play services");
        // The watchdog timer recreates the client when it expires.
        if (isLocDesired()) {
            // Restart location client when the timer expires
            startLocChangeTimer();
        }
    }

    /**
     * Implement GooglePlayServicesClient.OnConnectionFailedListener
     * Log the error and retry later if location is still wanted.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Debugger.e(TAG, "Error connecting to google player services "
                + connectionResult.getErrorCode());
        // Retry is left to the watchdog, which recreates the client.
        if (isLocDesired()) {
            startLocChangeTimer();
        }
    }

    /** Implement LocationListener */
    public void onLocationChanged(android.location.Location location) {
        Debugger.i(TAG, "onLocationChanged");
        // The timer restarts after each fix, so it fires only when no fix comes within interval +
        // 5000 ms.
        stopLocChangeTimer();
        useNewLocation(location);
        if (isLocDesired()) {
            startLocChangeTimer();
        }
    }

    private void startLocChangeTimer() {
        // With a 1000 ms interval the timeout is 6000 ms; with 30000 ms it is 35000 ms.
        final long timeout = getInterval() + LOC_CHANGE_TIMEOUT;
        Debugger.i(TAG, "startLocChangeTimer: " + locChangeTimer + ", " + timeout);

        // Only one timer is pending. Calling again while one is scheduled keeps the earlier
        // deadline.
        if (locChangeTimer == null) {
            locChangeTimer = new Util.Timer() { /* Anonymous class */
                public void expired() {
                    locChangeTimer = null;
                    restartLocClient();
                    if (isLocDesired()) {
                        startLocChangeTimer();
                    }
                }
            };
            util.scheduleTimer(locChangeTimer, timeout);
        }
    }

    private void stopLocChangeTimer() {
        Debugger.i(TAG, "stopLocChangeTimer: " + locChangeTimer);

        if (locChangeTimer != null) {
            util.cancelTimer(locChangeTimer);
            locChangeTimer = null;
        }
    }

    /**
     * Creates locationClient object and references the
     * current Context (ctx) and this object for the
     * connection callbacks, then connects.
     */
    private void startLocClient() {
        Debugger.i(TAG, "startLocClient: " + locationClient);

        if (locationClient == null) {
            Debugger.i(TAG, "startLocClient: create new location client and request: " + samplePeriod);
            // connect() does not wait. onConnected issues the location request.
            locationClient = new LocationClient(ctx, this, this);
            locationClient.connect();
            // Only creating a new client clears isStopping.
            isStopping = false;
        }
    }

    private void stopLocClient() {
        Debugger.i(TAG, "stopLocClient: " + locationClient);

        if (locationClient != null) {
            // Updates are removed and the client disconnected only when it is connected.
            if (locationClient.isConnected()) {
                try {
                    locationClient.removeLocationUpdates(this);
                } catch (IllegalStateException e) {
                    Debugger.w(TAG, "Fail stopLocClient: removeLocationUpdates: " + e);
                }
                try {
                    locationClient.disconnect();
                } catch (IllegalStateException e) {
                    Debugger.w(TAG, "Fail stopLocClient: disconnect: " + e);
                }
            }
            // The reference is dropped in any case, so the next startLocClient builds a new
            // client.
            locationClient = null;
        }
    }

    private void restartLocClient() {
        Debugger.i(TAG, "restartLocClient: " + locationClient);

        // The old client is torn down first, because startLocClient does nothing while a client
        // exists.
        stopLocClient();
        startLocClient();
    }

    private boolean isLocDesired() {
        Debugger.i(TAG, "isLocDesired: " + coreWantsTracking
                                + ", " + coreActiveTracking
                                + ", " + uiWantsTracking);

        return (coreWantsTracking || coreActiveTracking || uiWantsTracking);
    }

    private static final void printLocation(String name, android.location.Location location) {
        Debugger.i(TAG, ((name != null)?name:"") + ": " +
                ((location != null)?new Date(location.getTime())+" ":"") +
                ((location != null)?location.toString():"null"));
    }

}
