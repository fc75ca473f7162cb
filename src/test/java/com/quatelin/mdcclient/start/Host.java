package com.quatelin.mdcclient.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.milalia.eptt.android.service.CoreService;
import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.anchor.RMMobileActivity;
import com.quatelin.mdcclient.lib.tasks.ManifestUpdateTask;
import com.quatelin.mdcclient.ui.UIController;
import com.sun.lwuit.ComboBox;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Form;
import com.sun.lwuit.Label;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.impl.android.AndroidView;
import com.sun.lwuit.impl.android.LWUITActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import pttserver.PttServer;

/**
 * The host's part of a run: Android launches RMMobileActivity, its main thread runs, and the user's
 * taps, typed text and keys reach AndroidView as Android would deliver them. It reads the screen back
 * (the current form's texts, AndroidView's back buffer) and creates none of the program's classes.
 */
public class Host
{
    public final RMMobileActivity activity;
    private final ActivityController<RMMobileActivity> m_Controller;
    /** The app's own services that Android started for it, by class. */
    public final Map<Class<?>, Service> services = new HashMap<>();
    /** Intents for other apps' services, as the program started them. */
    public final List<Intent> otherServices = new ArrayList<>();
    private final List<ServiceConnection> m_Connected = new ArrayList<>();
    private int m_StartId;

    public Host()
    {
        this(null);
    }

    /** Launches the activity with the given intent (e.g. an ACTION_VIEW link), or the launcher's when null. */
    public Host(Intent intent)
    {
        // a device's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // and it is on Wi-Fi
        s_Network = networkIntent(ConnectivityManager.TYPE_WIFI);
        m_Controller = Robolectric.buildActivity(RMMobileActivity.class, intent).setup();
        activity = m_Controller.get();
        idle(100);
    }

    /**
     * Gives the device its default ringtone, as Android has one (the program's media manager, used
     * by the PTT jobs, prepares it).
     */
    public static void withRingtone()
    {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Starts the PTT server stand-in on loopback and points the PTT service's provisioning setting
     * at it, as a device's settings would be before the app starts.
     */
    public static PttServer startPttServer(int port) throws IOException
    {
        PttServer server = new PttServer("stubs/pttserver/ptt-data.txt", port, port == 0 ? 0 : port + 1, port == 0 ? 0 : port + 2);
        RuntimeEnvironment.getApplication().getSharedPreferences(CoreService.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("provisionUrl", server.provisionUrl()).commit();
        return server;
    }

    /**
     * Android's part for services: creates and starts the app's own services that the program
     * started, and hands their binders to the connections that bound them.
     */
    @SuppressWarnings("unchecked")
    private void runServices()
    {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent i;
        while ((i = app.getNextStartedService()) != null)
        {
            ComponentName c = i.getComponent();
            if (c == null || !c.getPackageName().equals(activity.getPackageName()))
            {
                otherServices.add(i);
                continue;
            }
            try
            {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(c.getClassName());
                Service s = services.get(cls);
                if (s == null)
                {
                    s = Robolectric.buildService(cls, i).create().get();
                    services.put(cls, s);
                }
                s.onStartCommand(i, 0, ++m_StartId);
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
        }
        for (ServiceConnection conn : app.getBoundServiceConnections())
        {
            if (!m_Connected.contains(conn) && services.size() > 0)
            {
                Service s = services.values().iterator().next();
                Intent bind = new Intent(activity, s.getClass());
                m_Connected.add(conn);
                conn.onServiceConnected(bind.getComponent(), s.onBind(bind));
            }
        }
    }

    /**
     * Restarts the program as a new process would: Android destroys the activity, the process ends
     * (the program's static state goes with it; its files stay) and the activity is launched again.
     */
    public Host restart() throws Exception
    {
        m_Controller.pause().stop().destroy();
        long end = System.currentTimeMillis() + 5000;
        while (!ShadowProcess.wasKilled(android.os.Process.myPid()) && System.currentTimeMillis() < end)
        {
            idle(100);
        }
        ShadowProcess.clearKilledProcesses();
        // Android drops the ended process's listener for GPS setting changes
        Object gpsSetting = get(com.quatelin.mdcclient.gps.AndroidGPSSettingAdapter.class, null, "m_Instance");
        if (gpsSetting != null)
        {
            ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates((android.location.LocationListener) gpsSetting);
        }
        // the process's threads end with it (not the toolkit stand-in's event thread and timer: its
        // display outlives the process here)
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
        {
            String name = t.getKey().getName();
            for (StackTraceElement e : t.getValue())
            {
                if (t.getKey() != Thread.currentThread() && !name.equals("EDT") && !name.equals("LWUIT timer")
                        && (e.getClassName().startsWith("com.quatelin.") || e.getClassName().startsWith("com.milalia.")))
                {
                    t.getKey().stop();
                    break;
                }
            }
        }
        MainAnchorPoint.resetAnchor();
        UIController.resetUIController();
        // the rest of the process's static state: the singletons (static fields of their own class,
        // and the flag of the one kept apart), the toolkit's MIDlet and display
        try (java.util.stream.Stream<Path> files = Files.walk(Paths.get("target/classes")))
        {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator)
            {
                String name = Paths.get("target/classes").relativize(p).toString().replace(File.separatorChar, '.');
                Class<?> c;
                try
                {
                    c = Class.forName(name.substring(0, name.length() - 6), false, Host.class.getClassLoader());
                }
                catch (Throwable t)
                {
                    continue;
                }
                for (Field f : c.getDeclaredFields())
                {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == c)
                    {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        }
        set(ManifestUpdateTask.class, null, "m_DoesInstanceExist", false);
        set(LWUITActivity.class, null, "midlet", null);
        LWUITActivity.currentActivity = null;
        Display d = Display.getInstance();
        set(Display.class, d, "impl", null);
        set(Display.class, d, "current", null);
        set(Display.class, d, "shownKeyboard", null);
        ((List<?>) get(Display.class, d, "dialogs")).clear();
        Host next = new Host();
        next.m_Toasts = m_Toasts;
        return next;
    }

    private static Object get(Class<?> c, Object o, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Class<?> c, Object o, String name, Object value) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Lets the main thread run for the given time. */
    public void idle(long ms)
    {
        long end = System.currentTimeMillis() + ms;
        do
        {
            if (s_Clock > 0)
            {
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - s_Clock)));
                s_Clock = now;
            }
            else
            {
                shadowOf(Looper.getMainLooper()).idle();
            }
            deliverNetwork();
            runServices();
            sleep(20);
        }
        while (System.currentTimeMillis() < end);
    }

    /** Launches with the PTT service's activate link for the code and dismisses the disclaimer. */
    public static Host withPttLink(String code)
    {
        Host host = new Host(new Intent(Intent.ACTION_VIEW, Uri.parse("eschat://activate/" + code)));
        if (host.waitFor("Disclaimer", 20000))
        {
            host.tap("OK");
        }
        return host;
    }

    /** Runs the main thread until the condition holds; false when ms pass first. */
    public boolean waitUntil(BooleanSupplier condition, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            idle(100);
        }
        return true;
    }

    /** Runs the main thread until the screen shows a text containing the given one. */
    public boolean waitFor(String text, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            if (find(text) != null)
            {
                return true;
            }
            idle(100);
        }
        return false;
    }

    public Form current()
    {
        return Display.getInstance().getCurrent();
    }

    /** The texts of the current form's components, in layout order. */
    public List<String> texts()
    {
        List<String> out = new ArrayList<>();
        Form f = current();
        if (f != null)
        {
            if (f.getTitle() != null && f.getTitle().length() > 0)
            {
                out.add(f.getTitle());
            }
            collect(f, out, null);
        }
        return out;
    }

    /** The first visible component whose text contains the given text. */
    public Component find(String text)
    {
        Form f = current();
        if (f == null)
        {
            return null;
        }
        List<Component> hit = new ArrayList<>();
        collect(f, new ArrayList<String>(), hit);
        for (Component c : hit)
        {
            String t = textOf(c);
            if (t != null && t.equals(text))
            {
                return c;
            }
        }
        for (Component c : hit)
        {
            String t = textOf(c);
            if (t != null && t.contains(text))
            {
                return c;
            }
        }
        return null;
    }

    private static String textOf(Component c)
    {
        if (c instanceof Label)
        {
            return ((Label) c).getText();
        }
        if (c instanceof TextArea)
        {
            return ((TextArea) c).getText();
        }
        if (c instanceof ComboBox)
        {
            Object o = ((ComboBox) c).getSelectedItem();
            return o == null ? null : o.toString();
        }
        if (c instanceof com.sun.lwuit.List)
        {
            com.sun.lwuit.List l = (com.sun.lwuit.List) c;
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < l.getModel().getSize(); i++)
            {
                b.append(i == 0 ? "" : " | ").append(l.getModel().getItemAt(i));
            }
            return b.toString();
        }
        return null;
    }

    private static void collect(Component c, List<String> texts, List<Component> hits)
    {
        if (!c.isVisible())
        {
            return;
        }
        String t = textOf(c);
        if (t != null && t.length() > 0)
        {
            texts.add(t);
            if (hits != null)
            {
                hits.add(c);
            }
        }
        if (c instanceof Container)
        {
            Container k = (Container) c;
            for (int i = 0; i < k.getComponentCount(); i++)
            {
                collect(k.getComponentAt(i), texts, hits);
            }
        }
    }

    /** Whether the component or one inside it is a label showing the icon. */
    public static boolean showsIcon(Component c, com.sun.lwuit.Image icon) throws Exception
    {
        if (c instanceof Label && icon != null && get(Label.class, c, "icon") == icon)
        {
            return true;
        }
        for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++)
        {
            if (showsIcon(((Container) c).getComponentAt(i), icon))
            {
                return true;
            }
        }
        return false;
    }

    /** Taps the middle of the component showing the text (in a list: the row showing it); false
     *  when the screen has none. */
    public boolean tap(String text)
    {
        // a combo box shows one row, its choice: a tap on it opens its list
        Component c = find(text);
        if (c instanceof com.sun.lwuit.List && !(c instanceof ComboBox))
        {
            return tapRow(text);
        }
        return tapLaidOut(() -> find(text));
    }

    /** Taps the middle of the component once it is laid out (a form just shown may not be yet:
     *  a tap then misses) and on the display; false when there is none. */
    private boolean tapLaidOut(java.util.function.Supplier<? extends Component> finder)
    {
        Component c = finder.get();
        for (int i = 0; i < 30 && c != null && c.getWidth() == 0; i++)
        {
            idle(100);
            c = finder.get();
        }
        if (c == null)
        {
            return false;
        }
        int[] p = inView(c);
        tapAt(p[0], p[1]);
        return true;
    }

    /** Taps the text field that follows the label showing the text. */
    public boolean tapField(String label)
    {
        return tapLaidOut(() -> field(label));
    }

    /** Taps the first component showing exactly the text that follows the label, in layout order
     *  (an answer beside its question, a button beside its label); false when there is none. */
    public boolean tapAfter(String label, String text)
    {
        Component l = find(label);
        List<Component> all = new ArrayList<>();
        all(current(), all);
        for (int i = all.indexOf(l) + 1; l != null && i < all.size(); i++)
        {
            Component c = all.get(i);
            if (text.equals(textOf(c)))
            {
                int[] p = inView(c);
                tapAt(p[0], p[1]);
                return true;
            }
        }
        return false;
    }

    /** The text field that follows the label showing the text, in layout order; null when none. */
    public TextArea field(String label)
    {
        Component l = find(label);
        List<Component> all = new ArrayList<>();
        all(current(), all);
        for (int i = all.indexOf(l) + 1; l != null && i < all.size(); i++)
        {
            if (all.get(i) instanceof TextArea && all.get(i) != l)
            {
                return (TextArea) all.get(i);
            }
        }
        return null;
    }

    private static void all(Component c, List<Component> out)
    {
        if (c == null || !c.isVisible())
        {
            return;
        }
        out.add(c);
        if (c instanceof Container)
        {
            for (int i = 0; i < ((Container) c).getComponentCount(); i++)
            {
                all(((Container) c).getComponentAt(i), out);
            }
        }
    }

    public void tapAt(int x, int y)
    {
        long t = SystemClock.uptimeMillis();
        view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    /** Types the text as key events of the virtual keyboard. */
    public void type(String text)
    {
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
        for (KeyEvent e : events)
        {
            view().dispatchKeyEvent(e);
        }
        idle(300);
    }

    /** Presses and releases an Android key (KeyEvent.KEYCODE_*). */
    public void key(int keyCode)
    {
        view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(300);
    }

    /** The main thread's clock follows the wall clock from now on, as on a device (tests move it themselves). */
    public static void clockRuns()
    {
        s_Clock = System.currentTimeMillis();
    }

    /** The wall clock time the main thread's clock last followed, 0 while it stands. */
    private static long s_Clock;

    /** Taps the list row showing the text (exactly, else the first containing it), dragging the
     *  list towards it first while it is out of sight. */
    private boolean tapRow(String text)
    {
        int missed = 0;
        for (int drag = 0; drag < 20; drag++)
        {
            // the list as it is now (a rebuilt screen has a new one), once laid out
            com.sun.lwuit.List l = null;
            for (int i = 0; i < 30 && (l == null || l.getWidth() == 0); i++)
            {
                Component c = find(text);
                l = c instanceof com.sun.lwuit.List ? (com.sun.lwuit.List) c : null;
                idle(l == null || l.getWidth() == 0 ? 100 : 0);
            }
            if (l == null)
            {
                return false;
            }
            int row = -1;
            for (int i = 0; i < l.getModel().getSize(); i++)
            {
                String t = String.valueOf(l.getModel().getItemAt(i));
                row = t.equals(text) ? i : row < 0 && t.contains(text) ? i : row;
            }
            int x = l.getAbsoluteX() + l.getWidth() / 2, top = l.getAbsoluteY(), first = -1;
            int bottom = Math.min(top + l.getHeight(), Display.getInstance().getDisplayHeight());
            if (row < 0)
            {
                tapAt(x, (top + bottom) / 2);
                return true;
            }
            for (int y = top; y < bottom; y += 2)
            {
                int i = rowAt(l, x, y);
                first = first < 0 ? i : first;
                if (i == row)
                {
                    int y2 = y;
                    while (y2 < bottom && rowAt(l, x, y2) == row)
                    {
                        y2 += 2;
                    }
                    tapAt(x, (y + y2) / 2);
                    // the list measures its rows anew each time: a tap that missed is tapped again
                    if (l.getSelectedIndex() == row || find(text) != l || ++missed == 3)
                    {
                        return true;
                    }
                    break;
                }
            }
            if (missed > 0)
            {
                continue;
            }
            // out of sight: the finger drags the list half its height towards the row
            drag(x, (top + bottom) / 2, (first >= 0 && first > row ? 1 : -1) * (bottom - top) / 2);
        }
        return false;
    }

    /** The middle of the component, once the finger has dragged the screen until it is in sight. */
    private int[] inView(Component c)
    {
        for (int i = 0, y = Integer.MIN_VALUE; i < 20 && y != c.getAbsoluteY(); i++)
        {
            // in sight: inside the display and inside each container around it that begins on it
            int top = 0, bottom = Display.getInstance().getDisplayHeight(), mid = c.getAbsoluteY() + c.getHeight() / 2;
            for (Component p = c.getParent(); p != null; p = p.getParent())
            {
                if (p.getAbsoluteY() >= 0 && p.getAbsoluteY() < Display.getInstance().getDisplayHeight())
                {
                    top = Math.max(top, p.getAbsoluteY());
                    bottom = Math.min(bottom, p.getAbsoluteY() + p.getHeight());
                }
            }
            if (mid >= top && mid < bottom)
            {
                break;
            }
            // else the finger drags the screen towards it, until the screen does not move any more
            y = c.getAbsoluteY();
            drag(c.getAbsoluteX() + c.getWidth() / 2, (top + bottom) / 2, (mid < top ? 1 : -1) * (bottom - top) / 3);
        }
        return new int[] {c.getAbsoluteX() + c.getWidth() / 2, c.getAbsoluteY() + c.getHeight() / 2};
    }

    /** The finger goes down at the point, moves dy and lifts. */
    private void drag(int x, int y, int dy)
    {
        long t = SystemClock.uptimeMillis();
        view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 5; k++)
        {
            view().dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE, x, y + dy * k / 5, 0));
        }
        view().dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y + dy, 0));
        idle(300);
    }

    /** The list's row at the point (its own hit test, on the event thread that renders it), -1 for none. */
    private static int rowAt(com.sun.lwuit.List l, int x, int y)
    {
        try
        {
            java.lang.reflect.Method m = com.sun.lwuit.List.class.getDeclaredMethod("indexAt", int.class, int.class);
            m.setAccessible(true);
            java.util.concurrent.FutureTask<Object> row = new java.util.concurrent.FutureTask<>(() -> m.invoke(l, x, y));
            Display.getInstance().callSerially(row);
            return (Integer) row.get(3, java.util.concurrent.TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Where the finger is held down (press), or null. */
    private int[] m_Pressed;

    /** The finger goes down on the component showing the text and stays; false when there is none. */
    public boolean press(String text)
    {
        Component c = find(text);
        return c != null && press(c.getAbsoluteX() + c.getWidth() / 2, c.getAbsoluteY() + c.getHeight() / 2);
    }

    /** The finger goes down at the point and stays. */
    public boolean press(int x, int y)
    {
        long t = SystemClock.uptimeMillis();
        m_Pressed = new int[] {x, y, (int) t};
        view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(300);
        return true;
    }

    /** The finger held down lifts; false when none is. */
    public boolean release()
    {
        if (m_Pressed == null)
        {
            return false;
        }
        view().dispatchTouchEvent(MotionEvent.obtain(m_Pressed[2], SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                m_Pressed[0], m_Pressed[1], 0));
        m_Pressed = null;
        idle(300);
        return true;
    }

    /** When the last fix was taken; fixes are a second apart at least, as the GPS gives them. */
    private static long s_FixTime;

    /** A fix from the GPS provider at the place, with the speed in m/s (null: the fix has none). */
    public static void fix(double lat, double lon, Float speed)
    {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        if (speed != null)
        {
            l.setSpeed(speed);
        }
        s_FixTime = Math.max(System.currentTimeMillis(), s_FixTime + 1000);
        l.setTime(s_FixTime);
        l.setElapsedRealtimeNanos(s_FixTime * 1000000L);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
    }

    /** The user switches the GPS provider off or on in Android's location settings. */
    public void gpsProvider(boolean on)
    {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        idle(500);
    }

    /** The connectivity broadcast Android keeps (sticky) for receivers registered later; null before any. */
    private static Intent s_Network;
    /** The receivers the sticky connectivity broadcast has reached. */
    private static final java.util.Set<android.content.BroadcastReceiver> s_Networked =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /**
     * The device's active network becomes the given one (ConnectivityManager.TYPE_WIFI or TYPE_MOBILE;
     * -1: none), and Android broadcasts the change; the broadcast stays for receivers registered later.
     */
    public void network(int type)
    {
        s_Network = networkIntent(type);
        activity.sendBroadcast(s_Network);
        idle(500);
    }

    /** Sets the active network; the broadcast that tells it. */
    private static Intent networkIntent(int type)
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = cm.getActiveNetworkInfo();
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        Intent i = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (info == null)
        {
            // the lost network's info, and no connectivity
            i.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
            info = before == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    before.getType(), before.getSubtype(), false, NetworkInfo.State.DISCONNECTED);
        }
        return i.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }

    /** Android's part for a sticky broadcast: a receiver registered for it gets it at once, on the main thread. */
    private void deliverNetwork()
    {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
        {
            if (s_Network != null && w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)
                    && s_Networked.add(w.broadcastReceiver))
            {
                w.broadcastReceiver.onReceive(w.context, s_Network);
            }
        }
    }

    /** The user sets the ringer mode (AudioManager.RINGER_MODE_*), and Android broadcasts the change. */
    public void ringer(int mode)
    {
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(mode);
        activity.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, mode));
        idle(300);
    }

    /** When the media button went down (0: it is up). */
    private long m_MediaDown;

    /** The headset's media button goes down or up: Android hands the key to the app's media button receiver. */
    public void media(boolean down)
    {
        long t = SystemClock.uptimeMillis();
        m_MediaDown = down ? t : m_MediaDown;
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(activity.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(m_MediaDown == 0 ? t : m_MediaDown, t,
                        down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 0)));
        m_MediaDown = down ? t : 0;
        idle(300);
    }

    /** The activities started for a result that are still waiting for it, oldest first (Android's list). */
    @SuppressWarnings("unchecked")
    public List<ShadowActivity.IntentForResult> startedForResult()
    {
        try
        {
            return (List<ShadowActivity.IntentForResult>) get(ShadowInstrumentation.class,
                    Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedActivitiesForResults");
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Answers the last activity started for a result that is no permission request; false when there is none. */
    public boolean answer(int resultCode, Intent data)
    {
        return answer(false, resultCode, data);
    }

    private boolean answer(boolean permission, int resultCode, Intent data)
    {
        List<ShadowActivity.IntentForResult> started = startedForResult();
        for (int i = started.size() - 1; i >= 0; i--)
        {
            ShadowActivity.IntentForResult r = started.get(i);
            if (r.requestCode >= 0 && permission == PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction()))
            {
                started.remove(i);
                shadowOf((android.app.Activity) activity).receiveResult(r.intent, resultCode, data);
                idle(500);
                return true;
            }
        }
        return false;
    }

    /**
     * The user answers Android's dialog for the permission request: allows every permission
     * asked (Android records the grants) or denies them; false when none is asked.
     */
    public boolean permissions(boolean grant)
    {
        for (ShadowActivity.IntentForResult r : startedForResult())
        {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction()))
            {
                String[] names = r.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (grant)
                {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                }
                return answer(true, android.app.Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            }
        }
        return false;
    }

    /** Whether an Android dialog showing has a text containing the given one. */
    public boolean dialogShows(String text)
    {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
        {
            if (d.isShowing() && String.join("\n", dialogTexts(d)).contains(text))
            {
                return true;
            }
        }
        return false;
    }

    /** Taps the button showing the text in the newest Android dialog showing; false when it has none. */
    public boolean tapDialog(String text)
    {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
        {
            if (shown.get(i).isShowing())
            {
                View v = ownView(shown.get(i).getWindow().getDecorView(), text);
                if (!(v instanceof android.widget.Button) || !v.isShown())
                {
                    return false;
                }
                v.performClick();
                idle(300);
                return true;
            }
        }
        return false;
    }

    /** An Android dialog's title (when it has one) and texts. */
    private static List<String> dialogTexts(android.app.Dialog d)
    {
        List<String> t = new ArrayList<>();
        CharSequence title = shadowOf(d).getTitle();
        if (title != null && title.length() > 0)
        {
            t.add(title.toString());
        }
        viewTexts(d.getWindow().getDecorView(), t);
        return t;
    }

    /** How many toasts were already told. */
    private int m_Toasts;
    /** The permission requests told. */
    private final java.util.Set<Intent> m_Asked = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /** Whether the activity's finishing was told. */
    private boolean m_ToldFinish;

    /**
     * What the program shows outside the toolkit: Android dialogs showing (title and texts), toasts and
     * activities started (without a result) since last asked, the activities waiting for an answer,
     * and the activity finishing.
     */
    public List<String> outside()
    {
        List<String> out = new ArrayList<>();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
        {
            if (d.isShowing())
            {
                out.add("android dialog: " + String.join(" | ", dialogTexts(d)));
            }
        }
        List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; m_Toasts < toasts.size(); m_Toasts++)
        {
            try
            {
                out.add("toast: " + get(ShadowToast.class, shadowOf(toasts.get(m_Toasts)), "text"));
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
        // Android's record lists every activity started among those started for a result (without
        // a result: request code -1); those are told once, as started
        List<ShadowActivity.IntentForResult> started = startedForResult();
        List<String> begun = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
        {
            boolean waits = false;
            for (java.util.Iterator<ShadowActivity.IntentForResult> it = started.iterator(); it.hasNext();)
            {
                ShadowActivity.IntentForResult r = it.next();
                if (r.intent == i && r.requestCode < 0)
                {
                    it.remove();
                }
                waits |= r.intent == i && r.requestCode >= 0;
            }
            if (!waits)
            {
                begun.add(0, "activity started: " + i.getAction() + (i.getData() != null ? " " + i.getData() : "")
                        + (i.getComponent() != null ? " " + i.getComponent().getClassName() : "")
                        + (i.getExtras() != null ? " " + i.getExtras() : ""));
            }
        }
        out.addAll(begun);
        for (ShadowActivity.IntentForResult r : startedForResult())
        {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction()))
            {
                out.add("waiting for an answer: " + r.intent.getAction() + " " + r.intent.getExtras());
            }
            else if (m_Asked.add(r.intent))
            {
                out.add("asking for the permissions (answer: permission grant|deny): " + String.join(", ",
                        r.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)).replace("android.permission.", ""));
            }
        }
        if (activity.isFinishing() && !m_ToldFinish)
        {
            m_ToldFinish = true;
            out.add("the activity finished");
        }
        return out;
    }

    /** The texts of the visible text views (and buttons) in the view, in order, each once; a
     *  spinner's entries, the selected one in brackets. */
    private static void viewTexts(View v, List<String> out)
    {
        if (v.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (v instanceof android.widget.Spinner)
        {
            android.widget.Spinner s = (android.widget.Spinner) v;
            for (int i = 0; i < s.getCount(); i++)
            {
                out.add(i == s.getSelectedItemPosition() ? "[" + s.getItemAtPosition(i) + "]" : "(" + s.getItemAtPosition(i) + ")");
            }
            return;
        }
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0
                && !out.contains(((android.widget.TextView) v).getText().toString()))
        {
            out.add(((android.widget.TextView) v).getText().toString());
        }
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++)
        {
            viewTexts(((ViewGroup) v).getChildAt(k), out);
        }
    }

    /** Writes AndroidView's back buffer as a PNG. */
    public void png(File file) throws Exception
    {
        Field f = AndroidView.class.getDeclaredField("bitmap");
        f.setAccessible(true);
        Bitmap b = (Bitmap) f.get(view());
        file.getParentFile().mkdirs();
        // the event thread paints into the buffer: it is copied there, between two paints
        java.util.concurrent.CompletableFuture<Bitmap> shot = new java.util.concurrent.CompletableFuture<>();
        Display.getInstance().callSerially(() -> shot.complete(b.copy(b.getConfig(), false)));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            shot.completeOnTimeout(b, 3, java.util.concurrent.TimeUnit.SECONDS).get().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public AndroidView view()
    {
        return findView(activity.getWindow().getDecorView());
    }

    private static AndroidView findView(View v)
    {
        if (v instanceof AndroidView)
        {
            return (AndroidView) v;
        }
        if (v instanceof ViewGroup)
        {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
            {
                AndroidView a = findView(g.getChildAt(i));
                if (a != null)
                {
                    return a;
                }
            }
        }
        return null;
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private static java.util.concurrent.atomic.AtomicLong s_Played;
    private static volatile String s_PlayedFormat = "";

    /** The bytes of audio Android's audio tracks played (what the speaker gives out) since the first
     *  call, and the format of the last; the first call starts counting. */
    public static String playedAudio()
    {
        if (s_Played == null)
        {
            s_Played = new java.util.concurrent.atomic.AtomicLong();
            org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, audio, format) ->
            {
                s_Played.addAndGet(audio.length);
                s_PlayedFormat = " (" + format.getSampleRate() + " Hz, " + format.getChannelCount() + " channel(s), "
                        + (format.getEncoding() == android.media.AudioFormat.ENCODING_PCM_8BIT ? 8 : 16) + " bit)";
            });
        }
        return s_Played.get() + " bytes" + s_PlayedFormat;
    }

    /**
     * Voice privacy on for the run, as the manifest's meta-data useVoicePrivacy would set it: Android's
     * package manager gives the program the value before it starts.
     */
    public static void withVoicePrivacy()
    {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("useVoicePrivacy", true);
    }

    /**
     * The dispatcher's voice for the PTT stand-in: a tone of hz for ms, coded as the terminal's codec
     * takes it (blobs of 20 ms Opus frames at 16 kHz, best quality) by the codec library that the pom
     * builds (stubs/native/jniopus) through its Java binding.
     */
    public static List<byte[]> tone(int hz, long ms)
    {
        System.loadLibrary("jniopus");
        com.milalia.eptt.opus.Opus opus = new com.milalia.eptt.opus.Opus();
        opus.init();
        opus.setQuality(com.milalia.eptt.opus.Opus.MAX_QUALITY);
        opus.initEncoder();
        List<byte[]> blobs = new ArrayList<>();
        int n = opus.getPcmLen();
        for (long at = 0; at < ms * 16; at += n)
        {
            short[] pcm = new short[n];
            for (int i = 0; i < n; i++)
            {
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * (at + i) / 16000));
            }
            blobs.add(opus.encode(opus.getNumFrames(), pcm));
        }
        opus.cleanupEncoder();
        return blobs;
    }

    /** The program's own activity started for a result (the signature screen) while it is in front. */
    private ActivityController<? extends android.app.Activity> m_Own;
    private Intent m_OwnRequest;

    /**
     * Android's part for the program's own activities started for a result: starts the one the
     * program started last and, once it finished, destroys it and hands its result (code and intent)
     * to the caller's onActivityResult. Returns the activity in front of the program's, or null.
     */
    @SuppressWarnings("unchecked")
    public android.app.Activity ownActivity()
    {
        org.robolectric.shadows.ShadowActivity main = shadowOf((android.app.Activity) activity);
        if (m_Own == null)
        {
            List<ShadowActivity.IntentForResult> all = startedForResult();
            ShadowActivity.IntentForResult started = null;
            for (ShadowActivity.IntentForResult r : all)
            {
                ComponentName k = r.intent.getComponent();
                if (r.requestCode >= 0 && k != null && k.getPackageName().equals(activity.getPackageName()))
                {
                    started = r;
                }
            }
            ComponentName c = started == null ? null : started.intent.getComponent();
            if (c != null)
            {
                all.remove(started);
                m_OwnRequest = started.intent;
                try
                {
                    m_Own = Robolectric.buildActivity((Class<? extends android.app.Activity>) Class.forName(c.getClassName()), started.intent).setup();
                }
                catch (ClassNotFoundException e)
                {
                    throw new IllegalStateException(e);
                }
                idle(300);
            }
        }
        else if (m_Own.get().isFinishing())
        {
            android.app.Activity done = m_Own.get();
            m_Own.pause().stop().destroy();
            m_Own = null;
            main.receiveResult(m_OwnRequest, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            idle(300);
        }
        return m_Own == null ? null : m_Own.get();
    }

    /** Drags through the points (x y x y ..., in the picture of the program's own activity in front):
     *  a touch down, moves, a touch up. False when none is in front. */
    public boolean drag(int... xy)
    {
        android.app.Activity a = ownActivity();
        if (a == null || xy.length < 4)
        {
            return false;
        }
        long t = SystemClock.uptimeMillis();
        int n = xy.length / 2;
        for (int i = 0; i <= n; i++)
        {
            int p = Math.min(i, n - 1);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, xy[2 * p], xy[2 * p + 1], 0));
        }
        idle(300);
        // Android draws the window again after the input
        picture(a);
        return true;
    }

    /** Taps the middle of the view showing the text in the program's own activity in front; false
     *  when there is none. Its result goes back to the caller when the tap finished it. */
    public boolean tapOwn(String text)
    {
        android.app.Activity a = ownActivity();
        View v = a == null ? null : ownView(a.getWindow().getDecorView(), text);
        if (v == null)
        {
            return false;
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        View decor = a.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2, 0));
        idle(300);
        ownActivity();
        return true;
    }

    private static View ownView(View v, String text)
    {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString()))
        {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            View hit = ownView(((ViewGroup) v).getChildAt(i), text);
            if (hit != null)
            {
                return hit;
            }
        }
        return null;
    }

    /** The activity's name and the texts of its views (a disabled one marked so), in layout order. */
    public static List<String> texts(android.app.Activity a)
    {
        List<String> out = new ArrayList<>();
        out.add(a.getClass().getSimpleName());
        ownTexts(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void ownTexts(View v, List<String> out)
    {
        if (v instanceof android.widget.TextView)
        {
            out.add(((android.widget.TextView) v).getText() + (v.isEnabled() ? "" : " (disabled)"));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            ownTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Writes a picture of the activity's window as a PNG. */
    public static void png(android.app.Activity a, File file) throws IOException
    {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            picture(a).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The activity's window drawn into a bitmap, as Android draws it. */
    private static Bitmap picture(android.app.Activity a)
    {
        View d = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
        d.draw(new android.graphics.Canvas(b));
        return b;
    }
}
