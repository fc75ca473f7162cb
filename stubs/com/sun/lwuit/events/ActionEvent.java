// Stand-in for the LWUIT toolkit's ActionEvent: the source of an action and, for pointer events, the pointer's x.
package com.sun.lwuit.events;

public class ActionEvent {
    private final Object source;
    private final int x;

    public ActionEvent(Object source) {
        this(source, -1);
    }

    /** An event of a pointer at x. */
    public ActionEvent(Object source, int x) {
        this.source = source;
        this.x = x;
    }

    public Object getSource() {
        return source;
    }

    public int getX() {
        return x;
    }
}
