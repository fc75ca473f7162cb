// Stand-in for Play services' GooglePlayServicesUtil: location is "available" when the platform
// android.location.LocationManager is there, which is what the stand-in LocationClient runs on.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        Object lm = context.getSystemService(Context.LOCATION_SERVICE);
        return (lm instanceof LocationManager) ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /** A dialog telling the user why location cannot be used; null when there is no error. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Location")
                .setMessage("Location service is not available on this device (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
