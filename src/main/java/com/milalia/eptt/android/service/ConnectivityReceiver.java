/*
 * Turns connectivity broadcasts into up, down and change callbacks on a single Listener. Each
 * CONNECTIVITY_ACTION broadcast is logged with the network from the intent. The decision, however,
 * uses the currently active network from ConnectivityManager, compared against the type, subtype
 * and local address remembered from the last connected broadcast. determineState replays the
 * stored up or down state on demand.
 */
package com.milalia.eptt.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.milalia.eptt.jcommon.Debugger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = "CR";

    public interface Listener {
        public void networkUp();
        public void networkDown();
        public void networkChange(int newType, int newSubtype);
    }

    /**
     * Null until setListener is called. Callbacks are skipped while it is null, but state is still
     * tracked, so later events compare against it.
     */
    private Listener listener;
    /**
     * -1 means no connected network has been seen yet, so the first connected broadcast always
     * counts as a type change.
     */
    private int lastType = -1;
    private int lastSubtype = -1;
    private InetAddress lastIp = null;
    /**
     * Starts true, so the first disconnected broadcast reports networkDown and the first connected
     * one reports only networkChange, not networkUp.
     */
    private boolean lastNetworkUp = true;

    public ConnectivityReceiver(Context context) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any action other than CONNECTIVITY_ACTION is ignored.
        if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) return;

        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        NetworkInfo networkInfo
            = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

        boolean connected = false;
        int type = -1;
        String typeStr = "Unknown";
        if (networkInfo != null) {
            type = networkInfo.getType();
            typeStr = type == ConnectivityManager.TYPE_MOBILE ? "Mobile" :
                type == ConnectivityManager.TYPE_WIFI ? "WiFi" : typeStr;
            connected = networkInfo.isConnected();
        }
        Debugger.i(TAG, "ConnectivityReceiver: [" + typeStr + "(" + type + ")], " +
                "connected:" + connected + ", networkInfo: " + networkInfo);

        // Reset so only the active network's state decides below. If ConnectivityManager is
        // unavailable, the intent's network info is examined again instead.
        connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null)
            networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            Debugger.i(TAG, "Active network null");
        } else {
            type = networkInfo.getType();
            typeStr = type == ConnectivityManager.TYPE_MOBILE ? "Mobile" :
                type == ConnectivityManager.TYPE_WIFI ? "WiFi" : "Unknown";
            connected = networkInfo.isConnected();
            Debugger.i(TAG, "ActiveNetwork: [" + typeStr + "(" + type + ")], " +
                    "connected:" + connected + ", networkInfo: " + networkInfo);
        }

        if (!noConnectivity && connected) {
            // networkInfo is non-null here because connected can only be true after the non-null
            // branch above ran.
            int currentType = networkInfo.getType();
            int currentSubtype = networkInfo.getSubtype();
            InetAddress ip = getLocalIpAddress();

            boolean networkChange = lastType != currentType || lastSubtype != currentSubtype;
            if (networkChange) Debugger.i(TAG, "Network changed: " +
                    "type " + lastType + "->" + currentType + ", subtype " +
                    lastSubtype + "->" + currentSubtype);
            lastType = currentType;
            lastSubtype = currentSubtype;

            // A null current or previous address counts as a change, so every connected broadcast
            // with no usable address reports networkChange.
            if (ip == null || lastIp == null || !lastIp.equals(ip)) {
                Debugger.i(TAG, "IP Address Change " + lastIp + "->" + ip);
                networkChange = true;
            }
            lastIp = ip;

            // Coming back from down, networkUp is sent first, then networkChange if the type,
            // subtype or address differs.
            if (!lastNetworkUp) {
                lastNetworkUp = true;
                if (listener != null) {
                    listener.networkUp();
                    // After a network down event, also report a detected change.
                    if (networkChange) listener.networkChange(lastType, lastSubtype);
                }
            } else if (networkChange && listener != null) {
                listener.networkChange(lastType, lastSubtype);
            }
        } else {
            // networkDown fires once per transition; repeated disconnected broadcasts are ignored
            // until a connected one arrives.
            if (lastNetworkUp) {
                lastNetworkUp = false;
                if (listener != null) listener.networkDown();
            }
        }
    }

    /**
     * Returns the first non-loopback address in interface enumeration order, which may be IPv4 or
     * IPv6. Returns null if no such address exists or if enumeration throws SocketException.
     */
    public InetAddress getLocalIpAddress() {
        try {
            // Iterate through available network devices
            for (Enumeration<NetworkInterface> en =
                        NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddr =
                    intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {

                    InetAddress inetAddress = enumIpAddr.nextElement();

                    // If an address is not the loopback address, then it is
                    // considered the address of this box
                    if (!inetAddress.isLoopbackAddress()) return inetAddress;
                }
            }
        } catch (SocketException ex) {
            Debugger.i(TAG, ex.toString());
        }
        return null;
    }

    /**
     * Reports only the stored up/down flag, without checking the network again, and sends no
     * change event.
     */
    public void determineState() {
        if (listener != null) {
            if (lastNetworkUp) listener.networkUp();
            else listener.networkDown();
        }
    }
}
