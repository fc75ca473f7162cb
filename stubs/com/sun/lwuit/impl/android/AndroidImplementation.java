// Stand-in for the LWUIT toolkit's Android implementation: creates the AndroidView in the hosting
// activity, gives the toolkit the view's back buffer to paint into and flushes it to the surface, and
// hands the view's touch input to the toolkit's event thread.
package com.sun.lwuit.impl.android;

import android.app.Activity;
import android.widget.FrameLayout;

import com.sun.lwuit.Display;
import com.sun.lwuit.Form;

import java.util.concurrent.CountDownLatch;

public class AndroidImplementation {
    private volatile AndroidView view;
    private volatile boolean editing;
    private volatile boolean shown = true;
    private int lastW = -1;
    private int lastH = -1;

    public AndroidImplementation() {
    }

    /**
     * Creates the view on the UI thread inside a new FrameLayout of the activity hosting the MIDlet,
     * then waits on the calling thread until the view is showing.
     */
    public void init(Object midlet) {
        Activity a = LWUITActivity.currentActivity;
        if (midlet instanceof javax.microedition.midlet.MIDlet
                && ((javax.microedition.midlet.MIDlet) midlet).getAndroidActivity() != null) {
            a = ((javax.microedition.midlet.MIDlet) midlet).getAndroidActivity();
        }
        final Activity activity = a;
        final CountDownLatch created = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    FrameLayout layout = new FrameLayout(activity);
                    view = new AndroidView(layout, activity, AndroidImplementation.this);
                } finally {
                    created.countDown();
                }
            }
        });
        try {
            created.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        view.showAndWaitUntilValid();
    }

    public Form getCurrentForm() {
        return Display.getInstance().getCurrent();
    }

    public int getDisplayWidth() {
        AndroidView v = view;
        return v != null ? v.getViewWidth() : 0;
    }

    public int getDisplayHeight() {
        AndroidView v = view;
        return v != null ? v.getViewHeight() : 0;
    }

    /** The graphics port painting into the view's back buffer. */
    public AndroidGraphics getPaintPort() {
        return view.getGraphics();
    }

    /** Copies the back buffer to the screen while the view is shown. */
    public void flush() {
        AndroidView v = view;
        if (v != null && shown) {
            v.flushGraphics();
        }
    }

    /** True while a text edit (the virtual keyboard) is running. */
    public boolean editInProgress() {
        return editing;
    }

    public void editStarted() {
        editing = true;
    }

    /** Ends the edit and applies a size change that came during it. */
    public void editEnded() {
        editing = false;
        int w;
        int h;
        synchronized (this) {
            w = lastW;
            h = lastH;
            lastW = -1;
            lastH = -1;
        }
        AndroidView v = view;
        if (w > 0 && h > 0 && v != null) {
            v.handleSizeChange(w, h);
        }
    }

    /** Remembers a size change seen during an edit; it is applied when the edit ends. */
    public synchronized void setLastSizeChangedWH(int w, int h) {
        lastW = w;
        lastH = h;
    }

    public void showNotifyPublic() {
        shown = true;
        Form f = getCurrentForm();
        if (f != null) {
            f.repaint();
        }
    }

    public void hideNotifyPublic() {
        shown = false;
    }

    public boolean isVirtualKeyboardShowing() {
        return Display.getInstance().isVirtualKeyboardShowing();
    }

    public void clearVirtualKeyboard() {
        Display.getInstance().setShowVirtualKeyboard(false);
    }

    public void pointerPressed(int x, int y) {
        Display.getInstance().pointerPressed(x, y);
    }

    public void pointerReleased(int x, int y) {
        Display.getInstance().pointerReleased(x, y);
    }

    public void pointerDragged(int x, int y) {
        Display.getInstance().pointerDragged(x, y);
    }
}
