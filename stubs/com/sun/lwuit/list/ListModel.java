// Stand-in for the LWUIT toolkit's ListModel (with this fork's indexOf and listener getters).
// Selection listeners live in the model.
package com.sun.lwuit.list;

import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.events.SelectionListener;

import java.util.Vector;

public interface ListModel {
    Object getItemAt(int index);

    int getSize();

    int getSelectedIndex();

    void setSelectedIndex(int index);

    void addDataChangedListener(DataChangedListener l);

    void removeDataChangedListener(DataChangedListener l);

    void addSelectionListener(SelectionListener l);

    void removeSelectionListener(SelectionListener l);

    void addItem(Object item);

    void removeItem(int index);

    int indexOf(Object item);

    Vector getSelectionListeners();

    Vector getDataChangedListeners();
}
