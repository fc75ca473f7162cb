package com.quatelin.mdcclient.start;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.permanentstorage.device.ConfigStoreHelper;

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
        return online(deviceId, null);
    }

    /** The same, launched with the given intent (e.g. the PTT service's activate link). */
    public static Session online(String deviceId, android.content.Intent intent) throws Exception
    {
        DispatchServer server = DispatchServer.start(PORT, DATA);
        return online(deviceId, server, new Host(intent));
    }

    /** The same for a program already launched (a restart) and a stand-in already running. */
    public static Session online(String deviceId, DispatchServer server, Host host) throws Exception
    {
        // the login screen says OFFLINE, or ONLINE at once with settings stored before a restart
        if (!host.waitFor("Disclaimer", 20000) || !host.tap("OK") || !host.waitFor("LINE", 10000))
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
        // a check still running from the launch (without these settings) can end "Server
        // Unavailable" after this one: the user then taps Reconnect
        for (int i = 0; i < 3 && !host.waitFor("ONLINE", 15000); i++)
        {
            host.tap("Reconnect");
        }
        if (!host.texts().contains("ONLINE"))
        {
            throw new IllegalStateException("not online: " + host.texts());
        }
        new ConfigStoreHelper().write(deviceId, "127.0.0.1", Integer.toString(PORT), config.getTTLString(),
                config.getRetryLimitString(), Long.toHexString(config.getDeviceProperties()), Long.toHexString(config.getDebugBits()));
        return new Session(host, server);
    }

    /** The session of the program restarted (Host.restart), back on the login screen and online. */
    public Session restart() throws Exception
    {
        Host next = host.restart();
        if (!next.waitFor("Disclaimer", 20000) || !next.tap("OK") || !next.waitFor("ONLINE", 20000))
        {
            throw new IllegalStateException("not online after the restart: " + next.texts());
        }
        return new Session(next, server);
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
