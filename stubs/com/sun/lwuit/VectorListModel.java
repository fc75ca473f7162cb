// Stand-in for the LWUIT toolkit's default list model: items in a Vector, the selected index, and the
// data and selection listeners of the lists showing it.
package com.sun.lwuit;

import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.list.ListModel;

import java.util.Vector;

class VectorListModel implements ListModel {
    private final Vector<Object> items;
    private volatile int selectedIndex;
    private final Vector<DataChangedListener> dataListeners = new Vector<>();
    private final Vector<SelectionListener> selectionListeners = new Vector<>();

    VectorListModel(Vector<?> items) {
        this.items = new Vector<Object>(items);
        selectedIndex = this.items.isEmpty() ? -1 : 0;
    }

    VectorListModel(Object[] items) {
        this.items = new Vector<>();
        if (items != null) {
            for (Object o : items) {
                this.items.addElement(o);
            }
        }
        selectedIndex = this.items.isEmpty() ? -1 : 0;
    }

    public Object getItemAt(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.elementAt(index);
    }

    public int getSize() {
        return items.size();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        int old = selectedIndex;
        selectedIndex = index;
        if (old != index) {
            Object[] ls = selectionListeners.toArray();
            for (Object l : ls) {
                ((SelectionListener) l).selectionChanged(old, index);
            }
        }
    }

    public void addDataChangedListener(DataChangedListener l) {
        if (!dataListeners.contains(l)) {
            dataListeners.addElement(l);
        }
    }

    public void removeDataChangedListener(DataChangedListener l) {
        dataListeners.removeElement(l);
    }

    public void addSelectionListener(SelectionListener l) {
        if (!selectionListeners.contains(l)) {
            selectionListeners.addElement(l);
        }
    }

    public void removeSelectionListener(SelectionListener l) {
        selectionListeners.removeElement(l);
    }

    private void fireData(int type, int index) {
        Object[] ls = dataListeners.toArray();
        for (Object l : ls) {
            ((DataChangedListener) l).dataChanged(type, index);
        }
    }

    public void addItem(Object item) {
        items.addElement(item);
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        fireData(DataChangedListener.ADDED, items.size() - 1);
    }

    public void removeItem(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        items.removeElementAt(index);
        if (selectedIndex >= items.size()) {
            selectedIndex = items.size() - 1;
        }
        fireData(DataChangedListener.REMOVED, index);
    }

    public int indexOf(Object item) {
        return items.indexOf(item);
    }

    public Vector getSelectionListeners() {
        return selectionListeners;
    }

    public Vector getDataChangedListeners() {
        return dataListeners;
    }
}
