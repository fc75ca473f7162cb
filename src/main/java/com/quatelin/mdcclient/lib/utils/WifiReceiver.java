package com.quatelin.mdcclient.lib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;

/**
 * Class to receive Wifi events
 */
public class WifiReceiver extends BroadcastReceiver {

        /**
         * Override onReceive in BroadcastReceiver
         */
        @Override
        public void onReceive(Context context, Intent intent) {
                // Get instance of log
                RMLogger logger = RMLogger.getInstance();
                // Get network object
                NetworkInfo netInfo = (NetworkInfo)intent.getExtras().getParcelable( ConnectivityManager.EXTRA_NETWORK_INFO );
                // Check Wifi
                if(netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnected() ) {
                        // Display toast on screen
                        Toast.makeText( context, "RMMobile Connected to Wi-Fi!", Toast.LENGTH_SHORT ).show();
                        // Log Wifi on
                        logger.f(this, "RMMobile Connected to Wifi!");
                        // Set WVA to new
                        MainAnchorPoint.getAnchor().setWVANew(true);
                        // Setup WVA
                        MainAnchorPoint.getAnchor().setupWVA();
                                // Check Data
                } else if( netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE && netInfo.isConnected() ) {
                        // Display toast on screen
                        Toast.makeText( context, "RMMobile Connected to Data!", Toast.LENGTH_SHORT ).show();
                        // Log data on
                        logger.f(this, "RMMobile Connected to Data!");
                        // Set WVA to new
                        MainAnchorPoint.getAnchor().setWVANew(true);
                        // Setup WVA
                        MainAnchorPoint.getAnchor().setupWVA();
                        // Neither wifi nor data
                } else {
                        // Display toast for no wifi or data
                        Toast.makeText( context, "RMMobile Not Connected to Wi-Fi or Data!", Toast.LENGTH_SHORT ).show();
                        // Log that there isn't wifi or data
                        logger.f(this, "RMMobile Not Connected to Wifi or Data!");
                }
        } // end onReceive
} // end class WifiReceiver
