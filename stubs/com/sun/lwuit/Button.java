// Stand-in for the LWUIT toolkit's Button: a focusable label that shows a pressed state and tells its
// ActionListeners when it is released.
package com.sun.lwuit;

import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;

import java.util.Vector;

public class Button extends Label {
    private final Vector<ActionListener> listeners = new Vector<>();
    private volatile boolean pressedState;
    // set when the pointer is released outside the button: released() then fires no action
    private boolean releaseOutside;

    public Button() {
        this("");
    }

    public Button(String text) {
        super(text);
        setFocusable(true);
    }

    public Button(String text, Image icon) {
        this(text);
        setIcon(icon);
    }

    String defaultUIID() {
        return "Button";
    }

    public void addActionListener(ActionListener l) {
        if (!listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    public void removeActionListener(ActionListener l) {
        listeners.removeElement(l);
    }

    void fireActionEvent() {
        Object[] ls = listeners.toArray();
        ActionEvent evt = new ActionEvent(this);
        for (Object l : ls) {
            ((ActionListener) l).actionPerformed(evt);
        }
    }

    @Override
    boolean isPressedState() {
        return pressedState;
    }

    /** Called when the pointer or the fire key goes down on the button. */
    public void pressed() {
        pressedState = true;
        repaint();
    }

    /** Called when the pointer or the fire key comes up; fires the action unless released outside. */
    public void released() {
        pressedState = false;
        boolean fire = !releaseOutside;
        releaseOutside = false;
        repaint();
        if (fire) {
            fireActionEvent();
        }
    }

    boolean isReleaseOutside() {
        return releaseOutside;
    }

    @Override
    boolean acceptsPointer() {
        return isEnabled();
    }

    @Override
    void pointerPressed(int ax, int ay) {
        if (isEnabled()) {
            pressed();
        }
    }

    @Override
    void pointerReleased(int ax, int ay) {
        if (pressedState) {
            Form f = getComponentForm();
            releaseOutside = !containsPoint(ax, ay) || (f != null && f.isDragScrolled());
            released();
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        if (Display.gameAction(keyCode) == Display.GAME_FIRE && isEnabled()) {
            pressed();
        } else {
            super.keyPressed(keyCode);
        }
    }

    @Override
    void keyReleased(int keyCode) {
        if (Display.gameAction(keyCode) == Display.GAME_FIRE && pressedState) {
            released();
        } else {
            super.keyReleased(keyCode);
        }
    }
}
