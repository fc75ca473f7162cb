// Stand-in for the LWUIT toolkit's DataChangedListener: told when a model or a text field changes.
package com.sun.lwuit.events;

public interface DataChangedListener {
    int CHANGED = 0;
    int ADDED = 1;
    int REMOVED = 2;

    void dataChanged(int type, int index);
}
