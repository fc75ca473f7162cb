// Stand-in for Play services' LocationClient, handing on to the platform android.location.LocationManager:
// connect() reports onConnected (or onConnectionFailed) asynchronously on the caller's looper, and each
// request becomes LocationManager.requestLocationUpdates on the best enabled provider for its priority
// (GPS when none is enabled yet: fixes then arrive once it is switched on).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final Looper looper;
    private final Handler handler;
    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();
    private LocationManager locationManager;
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
        Looper l = Looper.myLooper();
        this.looper = (l != null) ? l : Looper.getMainLooper();
        this.handler = new Handler(looper);
    }

    public void connect() {
        Object lm = context.getSystemService(Context.LOCATION_SERVICE);
        if (lm instanceof LocationManager) {
            locationManager = (LocationManager) lm;
            connected = true;
            handler.post(new Runnable() {
                public void run() {
                    if (connected) {
                        callbacks.onConnected(null);
                    }
                }
            });
        } else {
            handler.post(new Runnable() {
                public void run() {
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            });
        }
    }

    public void disconnect() {
        if (locationManager != null) {
            for (android.location.LocationListener l : registered.values()) {
                locationManager.removeUpdates(l);
            }
        }
        registered.clear();
        if (connected) {
            connected = false;
            handler.post(new Runnable() {
                public void run() {
                    callbacks.onDisconnected();
                }
            });
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
        android.location.LocationListener old = registered.remove(listener);
        if (old != null) {
            locationManager.removeUpdates(old);
        }
        // The provider is fixed when the request is made, so enabling a better one later does not
        // move the request to it, whereas Play services' fused provider keeps combining sources.
        String provider = pickProvider(request.getPriority());
        android.location.LocationListener platform = new android.location.LocationListener() {
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            public void onStatusChanged(String p, int status, Bundle extras) {
            }

            public void onProviderEnabled(String p) {
            }

            public void onProviderDisabled(String p) {
            }
        };
        registered.put(listener, platform);
        locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, platform, looper);
    }

    public void removeLocationUpdates(LocationListener listener) {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
        android.location.LocationListener platform = registered.remove(listener);
        if (platform != null) {
            locationManager.removeUpdates(platform);
        }
    }

    private String pickProvider(int priority) {
        List<String> enabled = locationManager.getProviders(true);
        String[] order = (priority == LocationRequest.PRIORITY_HIGH_ACCURACY)
                ? new String[] {LocationManager.GPS_PROVIDER, LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[] {LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        for (String p : order) {
            if (enabled.contains(p)) {
                return p;
            }
        }
        for (String p : enabled) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(p)) {
                return p;
            }
        }
        return LocationManager.GPS_PROVIDER;
    }
}
