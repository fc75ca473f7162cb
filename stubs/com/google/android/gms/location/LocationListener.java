// Stand-in for Play services' location LocationListener: receives fixes from LocationClient.
package com.google.android.gms.location;

public interface LocationListener {
    void onLocationChanged(android.location.Location location);
}
