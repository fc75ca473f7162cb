package com.quatelin.mdcclient.start;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.permanentstorage.ConfigData;

import dispatchserver.DispatchServer;

/**
 * Test support: the terminal pointed at the stand-in dispatch server on loopback, and a driver logged
 * in through the login screen, as a user would.
 */
public class Session
{
    public static final int PORT = 4000;
    public static final String DATA = "stubs/dispatchserver/dispatch-data.txt";

    public final Host host;
    public final DispatchServer server;

    private Session(Host host, DispatchServer server)
    {
        this.host = host;
        this.server = server;
    }

    /**
     * Starts the stand-in and the program, accepts the disclaimer and stores the device ID, server
     * address, port, TTL and retry limit as the server settings dialog does, then waits for ONLINE.
     */
    public static Session online(String deviceId) throws Exception
    {
        DispatchServer server = DispatchServer.start(PORT, DATA);
        Host host = new Host();
        if (!host.waitFor("Disclaimer", 20000) || !host.tap("OK") || !host.waitFor("OFFLINE", 10000))
        {
            throw new IllegalStateException("no login screen: " + host.texts());
        }
        ConfigData config = MainAnchorPoint.getAnchor().getConfigData();
        config.setDeviceID(deviceId);
        config.setServerIP("127.0.0.1");
        config.setServerPort(Integer.toString(PORT));
        config.setTTL(15);
        config.setRetryLimit(3);
        MainAnchorPoint.getAnchor().startTimeSyncAndConnectivityChecks();
        // a check still running from the launch (without these settings) ends "Server Unavailable":
        // the user then taps Reconnect
        if (!host.waitFor("ONLINE", 10000) && host.tap("Reconnect"))
        {
            host.waitFor("ONLINE", 20000);
        }
        if (!host.texts().contains("ONLINE"))
        {
            throw new IllegalStateException("not online: " + host.texts());
        }
        return new Session(host, server);
    }

    /** Types ID, PIN, odometer and vehicle into the login screen and taps Login. */
    public void login(String id, String pin, String odometer, String vehicle)
    {
        enter("ID", id);
        enter("PIN", pin);
        enter("Odometer", odometer);
        enter("Vehicle", vehicle);
        host.tap("Login");
    }

    /** Taps the field beside the label, types the text and closes the on-screen keypad with OK. */
    public void enter(String label, String text)
    {
        host.tapField(label);
        host.type(text);
        host.tap("OK");
    }
}
