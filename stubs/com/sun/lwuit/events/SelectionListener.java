// Stand-in for the LWUIT toolkit's SelectionListener: told when a selection index moves.
package com.sun.lwuit.events;

public interface SelectionListener {
    void selectionChanged(int oldSelected, int newSelected);
}
