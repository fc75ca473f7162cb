package com.quatelin.mdcclient.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quatelin.mdcclient.anchor.RMMobileActivity;
import com.quatelin.mdcclient.lib.tasks.ManifestUpdateTask;
import com.sun.lwuit.ComboBox;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Form;
import com.sun.lwuit.Label;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.impl.android.AndroidView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

import javax.microedition.midlet.MIDlet;

/**
 * The host's part of a run: Android launches RMMobileActivity, its main thread runs, and the user's
 * taps, typed text and keys reach AndroidView as Android would deliver them. It reads the screen back
 * (the current form's texts, AndroidView's back buffer) and creates none of the program's classes.
 */
public class Host
{
    public final RMMobileActivity activity;
    /** The app's own services that Android started for it, by class. */
    public final Map<Class<?>, Service> services = new HashMap<>();
    /** Intents for other apps' services, as the program started them. */
    public final List<Intent> otherServices = new ArrayList<>();
    private final List<ServiceConnection> m_Connected = new ArrayList<>();
    private int m_StartId;
    private final ActivityController<RMMobileActivity> m_Controller;

    public Host()
    {
        m_Controller = Robolectric.buildActivity(RMMobileActivity.class).setup();
        activity = m_Controller.get();
        idle(100);
    }

    /**
     * A restart as Android does it: the activity is paused, stopped and destroyed, which ends its
     * process (LWUITActivity kills it); the process's static state goes with it, and the launcher
     * starts the activity in a new process. Returns the host of the new process.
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
        // the ended process's static state: the singletons (static fields of their own class, and
        // the flag of the one kept apart), the toolkit's MIDlet and display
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
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && (f.getType() == c || f.getType() == MIDlet.class))
                    {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        }
        Field made = ManifestUpdateTask.class.getDeclaredField("m_DoesInstanceExist");
        made.setAccessible(true);
        made.set(null, false);
        Field impl = Display.class.getDeclaredField("impl");
        impl.setAccessible(true);
        impl.set(Display.getInstance(), null);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        m_Connected.addAll(app.getBoundServiceConnections());
        return new Host(m_Connected);
    }

    private Host(List<ServiceConnection> ended)
    {
        m_Connected.addAll(ended);
        m_Controller = Robolectric.buildActivity(RMMobileActivity.class).setup();
        activity = m_Controller.get();
        idle(100);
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

    /** Lets the main thread run for the given time. */
    public void idle(long ms)
    {
        long end = System.currentTimeMillis() + ms;
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            sleep(20);
        }
        while (System.currentTimeMillis() < end);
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
        Field f = Label.class.getDeclaredField("icon");
        f.setAccessible(true);
        if (c instanceof Label && icon != null && f.get(c) == icon)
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

    /** Taps the middle of the component showing the text; false when the screen has none. */
    public boolean tap(String text)
    {
        Component c = find(text);
        if (c == null)
        {
            return false;
        }
        tapAt(c.getAbsoluteX() + c.getWidth() / 2, c.getAbsoluteY() + c.getHeight() / 2);
        return true;
    }

    /** Taps the text field beside the label showing the text (in the label's container). */
    public boolean tapField(String label)
    {
        Component c = find(label);
        if (c == null)
        {
            return false;
        }
        Container k = c.getParent();
        for (int i = 0; i < k.getComponentCount(); i++)
        {
            Component f = k.getComponentAt(i);
            if (f instanceof TextArea)
            {
                tapAt(f.getAbsoluteX() + f.getWidth() / 2, f.getAbsoluteY() + f.getHeight() / 2);
                return true;
            }
        }
        return false;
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

    /** Writes AndroidView's back buffer as a PNG. */
    public void png(File file) throws Exception
    {
        Field f = AndroidView.class.getDeclaredField("bitmap");
        f.setAccessible(true);
        Bitmap b = (Bitmap) f.get(view());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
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
}
