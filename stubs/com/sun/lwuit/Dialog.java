// Stand-in for the LWUIT toolkit's Dialog: a form shown packed over the current form. show() and
// showDialog() block the caller until dispose() (the event thread keeps running events meanwhile);
// showPacked() and showModeless() return at once. A timeout disposes the dialog.
package com.sun.lwuit;

import com.sun.lwuit.layouts.BorderLayout;

public class Dialog extends Form {
    private volatile boolean showing;
    private String position = BorderLayout.CENTER;
    private long timeout;
    // counts the times the dialog was shown, so a timer set for an earlier showing does nothing
    private int showCount;
    private final Object lock = new Object();

    public Dialog() {
        this("");
    }

    public Dialog(String title) {
        super();
        setTitle(title);
    }

    String defaultUIID() {
        return "Dialog";
    }

    boolean isShowingImpl() {
        return showing;
    }

    String getPositionImpl() {
        return position;
    }

    /** Shows the dialog and blocks until it is disposed. */
    public void show() {
        showImpl(BorderLayout.CENTER, true);
    }

    /** Shows the dialog, blocks until it is disposed and returns the command that closed it (none here). */
    public Command showDialog() {
        showImpl(BorderLayout.CENTER, true);
        return null;
    }

    /** Shows the dialog without blocking. */
    public void showModeless() {
        showImpl(BorderLayout.CENTER, false);
    }

    /** Shows the dialog at its preferred size at the given BorderLayout position. */
    public Command showPacked(String position, boolean modal) {
        showImpl(position, modal);
        return null;
    }

    private void showImpl(String pos, boolean modal) {
        int session;
        synchronized (lock) {
            position = pos != null ? pos : BorderLayout.CENTER;
            showing = true;
            setVisible(true);
            showCount++;
            session = showCount;
        }
        Display d = Display.getInstance();
        d.addDialog(this);
        if (timeout > 0) {
            scheduleTimeout(timeout, session);
        }
        if (modal) {
            d.waitWhile(this::isShowingImpl, lock);
        }
    }

    /** Disposes the dialog after ms milliseconds; works before and after the dialog is shown. */
    public void setTimeout(long ms) {
        timeout = ms;
        int session;
        synchronized (lock) {
            if (!showing) {
                return;
            }
            session = showCount;
        }
        scheduleTimeout(ms, session);
    }

    private void scheduleTimeout(long ms, final int session) {
        Display.getInstance().schedule(ms, new Runnable() {
            public void run() {
                boolean same;
                synchronized (lock) {
                    same = showing && showCount == session;
                }
                if (same) {
                    dispose();
                }
            }
        });
    }

    /** Removes the dialog from the screen (it is then not visible) and releases a caller blocked in show(); a second call does nothing. */
    public void dispose() {
        synchronized (lock) {
            if (!showing) {
                return;
            }
            showing = false;
            setVisible(false);
            lock.notifyAll();
        }
        Display.getInstance().removeDialog(this);
    }

    /** Size and place the dialog on a screen of the given size. */
    void pack(int screenW, int screenH) {
        int margin = Math.max(4, Math.min(screenW, screenH) / 40);
        int w = Math.min(getPreferredW(), screenW - 2 * margin);
        int h = Math.min(getPreferredH(), screenH - 2 * margin);
        w = Math.max(w, 0);
        h = Math.max(h, 0);
        int x = (screenW - w) / 2;
        int y = (screenH - h) / 2;
        String pos = position;
        if (BorderLayout.NORTH.equals(pos)) {
            y = margin;
        } else if (BorderLayout.SOUTH.equals(pos)) {
            y = screenH - h - margin;
        } else if (BorderLayout.WEST.equals(pos)) {
            x = margin;
        } else if (BorderLayout.EAST.equals(pos)) {
            x = screenW - w - margin;
        }
        setX(x);
        setY(y);
        setWidth(w);
        setHeight(h);
    }
}
