// Stand-in for the LWUIT toolkit's Display: the singleton that owns the event thread (EDT), the current
// form and the dialogs shown over it, queues input and serial calls from any thread onto the EDT,
// lays out and paints the screen into the Android back buffer, and controls the virtual keyboard.
package com.sun.lwuit;

import android.util.Log;

import com.sun.lwuit.impl.android.AndroidImplementation;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class Display {
    static final int GAME_UP = 1;
    static final int GAME_DOWN = 6;
    static final int GAME_LEFT = 2;
    static final int GAME_RIGHT = 5;
    static final int GAME_FIRE = 8;

    // the Android view's internal key codes
    static final int KEY_FIRE = -23450;
    static final int KEY_BACKSPACE = -23453;
    static final int KEY_CLEAR = -23454;
    static final int KEY_LEFT = -23456;
    static final int KEY_RIGHT = -23457;
    static final int KEY_UP = -23458;
    static final int KEY_DOWN = -23459;

    private static final Display INSTANCE = new Display();

    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread edt;
    private final Timer timer = new Timer("LWUIT timer", true);
    private final CopyOnWriteArrayList<Dialog> dialogs = new CopyOnWriteArrayList<>();
    private volatile Form current;
    private volatile AndroidImplementation impl;
    private volatile boolean repaintPending;
    private volatile boolean painting;
    private final Runnable paintTask = new Runnable() {
        public void run() {
            repaintPending = false;
            paintScreen();
        }
    };
    // set by Component.keyPressed when a component leaves the key to the containers above it
    private boolean keyUnhandled;
    private volatile VirtualKeyboard shownKeyboard;

    private Display() {
        edt = new Thread(new Runnable() {
            public void run() {
                eventLoop();
            }
        }, "EDT");
        edt.setDaemon(true);
        edt.start();
    }

    public static Display getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the toolkit for the MIDlet: creates the Android implementation, which puts its view into
     * the hosting activity and waits until the view is showing. Must not run on the Android UI thread.
     * A later call (after a resume) repaints the current form.
     */
    public static void init(Object midlet) {
        Display d = INSTANCE;
        synchronized (d) {
            if (d.impl == null) {
                AndroidImplementation ai = new AndroidImplementation();
                ai.init(midlet);
                d.impl = ai;
            }
        }
        d.requestRepaint();
    }

    // ---- event thread ----------------------------------------------------------------------------

    private void eventLoop() {
        while (true) {
            try {
                runEvent(queue.take());
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void runEvent(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            Log.e("LWUIT", "error on the event thread", t);
        }
    }

    boolean isEdtImpl() {
        return Thread.currentThread() == edt;
    }

    /** Runs r on the event thread after the events already queued. */
    public void callSerially(Runnable r) {
        queue.offer(r);
    }

    /**
     * Blocks until condition turns false. On the event thread, events keep being run meanwhile; on
     * other threads the caller waits on monitor, which is notified when the condition may change.
     */
    void waitWhile(BooleanSupplier condition, Object monitor) {
        if (isEdtImpl()) {
            while (condition.getAsBoolean()) {
                try {
                    Runnable r = queue.poll(50, TimeUnit.MILLISECONDS);
                    if (r != null) {
                        runEvent(r);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        } else {
            synchronized (monitor) {
                while (condition.getAsBoolean()) {
                    try {
                        monitor.wait(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /** Runs r on the event thread after ms milliseconds. */
    void schedule(long ms, final Runnable r) {
        timer.schedule(new TimerTask() {
            public void run() {
                callSerially(r);
            }
        }, Math.max(0, ms));
    }

    // ---- forms and dialogs -----------------------------------------------------------------------

    void setCurrent(Form f) {
        current = f;
        focusFirstLater(f);
        requestRepaint();
    }

    /** Gives the focus to the form's first focusable component when nothing in it has the focus. */
    private void focusFirstLater(final Form f) {
        callSerially(new Runnable() {
            public void run() {
                f.handleKeyFocusFirst();
            }
        });
    }

    /** The form shown on top: the last shown dialog, else the current form. */
    public Form getCurrent() {
        int n = dialogs.size();
        if (n > 0) {
            try {
                return dialogs.get(n - 1);
            } catch (IndexOutOfBoundsException e) {
                // removed meanwhile
            }
        }
        return current;
    }

    void addDialog(Dialog d) {
        dialogs.remove(d);
        dialogs.add(d);
        if (!(d instanceof VirtualKeyboard)) {
            focusFirstLater(d);
        }
        requestRepaint();
    }

    void removeDialog(Dialog d) {
        dialogs.remove(d);
        if (d == shownKeyboard) {
            shownKeyboard = null;
            AndroidImplementation ai = impl;
            if (ai != null) {
                ai.editEnded();
            }
        }
        requestRepaint();
    }

    public int getDisplayWidth() {
        AndroidImplementation ai = impl;
        return ai != null ? ai.getDisplayWidth() : 0;
    }

    public int getDisplayHeight() {
        AndroidImplementation ai = impl;
        return ai != null ? ai.getDisplayHeight() : 0;
    }

    /** A new size of the view: the screen is laid out again on the event thread. */
    public void sizeChanged(int w, int h) {
        requestRepaint();
    }

    // ---- painting --------------------------------------------------------------------------------

    /** Asks for a repaint of the whole screen; safe from any thread, repeated requests merge. */
    void requestRepaint() {
        // changes made while painting (cell renderers take each item's text) need no new paint
        if (painting && isEdtImpl()) {
            return;
        }
        if (!repaintPending) {
            repaintPending = true;
            queue.offer(paintTask);
        }
    }

    private void paintScreen() {
        painting = true;
        try {
            paintScreenImpl();
        } finally {
            painting = false;
        }
    }

    private void paintScreenImpl() {
        AndroidImplementation ai = impl;
        Form f = current;
        if (ai == null || (f == null && dialogs.isEmpty())) {
            return;
        }
        int w = ai.getDisplayWidth();
        int h = ai.getDisplayHeight();
        Graphics g = new Graphics(ai.getPaintPort(), w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (f != null) {
            f.setX(0);
            f.setY(0);
            f.setWidth(w);
            f.setHeight(h);
            f.layoutTree();
            f.paintComponent(g);
            f.paintGlassPane(g);
        }
        for (Dialog d : dialogs) {
            d.pack(w, h);
            d.layoutTree();
            d.paintComponent(g);
            d.paintGlassPane(g);
        }
        ai.flush();
    }

    // ---- input -----------------------------------------------------------------------------------

    /** Maps the internal navigation key codes to game actions (0 for other keys). */
    static int gameAction(int keyCode) {
        switch (keyCode) {
            case KEY_UP:
                return GAME_UP;
            case KEY_DOWN:
                return GAME_DOWN;
            case KEY_LEFT:
                return GAME_LEFT;
            case KEY_RIGHT:
                return GAME_RIGHT;
            case KEY_FIRE:
                return GAME_FIRE;
            default:
                return 0;
        }
    }

    void markKeyUnhandled() {
        keyUnhandled = true;
    }

    void clearKeyUnhandled() {
        keyUnhandled = false;
    }

    boolean isKeyUnhandled() {
        return keyUnhandled;
    }

    public void keyPressed(final int keyCode) {
        callSerially(new Runnable() {
            public void run() {
                Form f = getCurrent();
                if (f != null) {
                    f.handleKey(keyCode, true);
                }
            }
        });
    }

    public void keyReleased(final int keyCode) {
        callSerially(new Runnable() {
            public void run() {
                Form f = getCurrent();
                if (f != null) {
                    f.handleKey(keyCode, false);
                }
            }
        });
    }

    public void pointerPressed(final int x, final int y) {
        callSerially(new Runnable() {
            public void run() {
                Form f = getCurrent();
                if (f != null) {
                    f.handlePointerPressed(x, y);
                }
            }
        });
    }

    public void pointerDragged(final int x, final int y) {
        callSerially(new Runnable() {
            public void run() {
                Form f = getCurrent();
                if (f != null) {
                    f.handlePointerDragged(x, y);
                }
            }
        });
    }

    public void pointerReleased(final int x, final int y) {
        callSerially(new Runnable() {
            public void run() {
                Form f = getCurrent();
                if (f != null) {
                    f.handlePointerReleased(x, y);
                }
            }
        });
    }

    // ---- virtual keyboard ------------------------------------------------------------------------

    public boolean isVirtualKeyboardShowing() {
        return shownKeyboard != null;
    }

    /** Shows the keyboard bound to the focused text area of the current form, or hides the shown one. */
    public void setShowVirtualKeyboard(boolean show) {
        if (show) {
            Form f = getCurrent();
            Component c = f != null ? f.getFocusedImpl() : null;
            if (c instanceof TextArea) {
                showKeyboardFor((TextArea) c);
            }
        } else {
            VirtualKeyboard vk = shownKeyboard;
            if (vk != null) {
                vk.dispose();
            }
        }
    }

    void showKeyboardFor(TextArea field) {
        VirtualKeyboard vk = VirtualKeyboard.getBound(field);
        if (vk == null || !field.isEditableImpl() || shownKeyboard == vk) {
            return;
        }
        VirtualKeyboard old = shownKeyboard;
        if (old != null) {
            old.dispose();
        }
        shownKeyboard = vk;
        AndroidImplementation ai = impl;
        if (ai != null) {
            ai.editStarted();
        }
        vk.showFor(field);
    }
}
