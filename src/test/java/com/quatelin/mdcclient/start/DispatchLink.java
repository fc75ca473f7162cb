package com.quatelin.mdcclient.start;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.sun.lwuit.TextArea;

import dispatchserver.DispatchServer;

import java.io.IOException;

/**
 * Test support for the link to the stand-in dispatch server: starts the stand-in on loopback and
 * walks the terminal, as a user would, from its launch to the login screen, through the server
 * settings and the admin password into the configuration screen, and on to ONLINE.
 */
public final class DispatchLink
{
    public static final int PORT = 4000;
    public static final String DATA = "stubs/dispatchserver/dispatch-data.txt";
    public static final String DEVICE_ID = "77";
    /** The stand-in's admin password (its data file's "admin" line). */
    public static final String ADMIN = "2468";

    private DispatchLink()
    {
    }

    public static DispatchServer server() throws IOException
    {
        return DispatchServer.start(PORT, DATA);
    }

    /** From the launch past the disclaimer to the login screen. */
    public static void toLogin(Host host)
    {
        expect(host, "Disclaimer", 20000);
        host.tap("OK");
        expect(host, "Config", 10000);
    }

    /** Waits until the screen shows the text; fails with the screen's texts. */
    public static void expect(Host host, String text, long ms)
    {
        assertTrue("no \"" + text + "\" on " + host.texts(), host.waitFor(text, ms));
    }

    /** Replaces the text of the field beside the label through the on-screen keyboard. */
    public static void fill(Host host, String label, String text)
    {
        TextArea f = host.field(label);
        String old = f == null ? null : f.getText();
        // the on-screen keyboard (its keys include "Del") comes up, takes the keys and goes on OK;
        // a tap while the screen is still being laid out can miss
        for (int i = 0; i < 3 && host.find("Del") == null; i++)
        {
            assertTrue(label, host.tapField(label));
            host.waitFor("Del", 3000);
        }
        expect(host, "Del", 1000);
        for (int i = 0; old != null && i < old.length(); i++)
        {
            host.key(KeyEvent.KEYCODE_DEL);
        }
        host.type(text);
        host.tap("OK");
        for (int i = 0; i < 50 && host.find("Del") != null; i++)
        {
            host.idle(100);
        }
    }

    /** Taps Config on the login screen until the dialog showing the text comes up: a tap while the
     *  login screen is shown anew (at the end of the start-up check) can miss. */
    public static void config(Host host, String text)
    {
        for (int i = 0; i < 3 && host.find(text) == null; i++)
        {
            host.tap("Config");
            host.waitFor(text, 10000);
        }
    }

    /** In the open server settings dialog: the device ID, 127.0.0.1 and the stand-in's port; OK. */
    public static void serverSettings(Host host)
    {
        expect(host, "Server IP", 5000);
        fill(host, "Device ID", DEVICE_ID);
        fill(host, "Server IP", "127.0.0.1");
        fill(host, "Server Port", Integer.toString(PORT));
        // a tap while the dialog is still being laid out again after the keyboard can miss
        for (int i = 0; i < 3 && host.find("Server IP") != null; i++)
        {
            host.tap("OK");
            host.waitFor("Contacting", 2000);
        }
    }

    /** In the open admin password dialog: types the password and presses OK. */
    public static void password(Host host, String password)
    {
        expect(host, "Admin", 40000);
        fill(host, "Password", password);
        host.tap("OK");
    }

    /** On the login screen of a new terminal: Config, server settings, admin password; the
     *  configuration screen is shown. */
    public static void toConfig(Host host)
    {
        config(host, "Server IP");
        serverSettings(host);
        password(host, ADMIN);
        expect(host, "Debug Properties", 5000);
    }

    /** On the ONLINE login screen: logs in as a driver of the stand-in's list (its "driver" lines);
     *  the tab screen is shown. */
    public static void login(Host host, String id, String pin)
    {
        fill(host, "ID", id);
        fill(host, "PIN", pin);
        fill(host, "Odometer", "5");
        fill(host, "Vehicle", "7");
        host.tap("Login");
        expect(host, "Manifest", 20000);
    }

    /** Launch to ONLINE: the terminal configured against the stand-in with a TTL of 3 s and one
     *  retry (so that waits on a silent server stay short), its clock synced. */
    public static void online(Host host)
    {
        toLogin(host);
        toConfig(host);
        fill(host, "TTL", "3");
        fill(host, "Retry", "1");
        host.tap("Save");
        expect(host, "ONLINE", 20000);
    }
}
