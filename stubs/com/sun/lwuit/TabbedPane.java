// Stand-in for the LWUIT toolkit's TabbedPane: a row of tab buttons and the component of the selected
// tab; tapping a tab selects it and tells the tabs listeners.
package com.sun.lwuit;

import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.GridLayout;

import java.util.Vector;

public class TabbedPane extends Container {
    private final int placement;
    private final Container tabBar;
    private final Container content;
    private final Vector<Component> tabs = new Vector<>();
    private final Vector<Button> tabButtons = new Vector<>();
    private final Vector<SelectionListener> tabsListeners = new Vector<>();
    private volatile int selected = -1;

    /** tabPlacement is Component.TOP, BOTTOM, LEFT or RIGHT. */
    public TabbedPane(int tabPlacement) {
        super(new BorderLayout());
        placement = tabPlacement;
        tabBar = new Container(new GridLayout(1, 1));
        content = new Container(new BorderLayout());
        String where;
        switch (tabPlacement) {
            case BOTTOM:
                where = BorderLayout.SOUTH;
                break;
            case LEFT:
                where = BorderLayout.WEST;
                break;
            case RIGHT:
                where = BorderLayout.EAST;
                break;
            default:
                where = BorderLayout.NORTH;
                break;
        }
        insertComponent(where, tabBar);
        insertComponent(BorderLayout.CENTER, content);
    }

    String defaultUIID() {
        return "TabbedPane";
    }

    public void addTab(String title, Component cmp) {
        final int index;
        synchronized (tabs) {
            tabs.addElement(cmp);
            index = tabs.size() - 1;
        }
        Button b = new Button(title);
        b.setUIID("Tab");
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setSelectedIndex(index);
            }
        });
        tabButtons.addElement(b);
        int n = tabButtons.size();
        boolean vertical = placement == LEFT || placement == RIGHT;
        tabBar.setLayout(vertical ? new GridLayout(n, 1) : new GridLayout(1, n));
        tabBar.addComponent(b);
        if (selected < 0) {
            // the first tab is shown without telling the listeners
            showTab(0);
        }
        repaint();
    }

    public Component getTabComponentAt(int index) {
        return tabs.elementAt(index);
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void setSelectedIndex(int index) {
        int old = selected;
        showTab(index);
        // the listeners hear of a selection of the tab already shown too
        Object[] ls = tabsListeners.toArray();
        for (Object l : ls) {
            ((SelectionListener) l).selectionChanged(old, index);
        }
    }

    private void showTab(int index) {
        Component c = tabs.elementAt(index);
        content.removeAll();
        content.addComponent(BorderLayout.CENTER, c);
        selected = index;
        for (int i = 0; i < tabButtons.size(); i++) {
            Button b = tabButtons.elementAt(i);
            // The selected tab is shown by fixed background colours in this stub, not by the
            // theme's tab styles as in LWUIT.
            b.getUnselectedStyle().setBgColor(i == index ? 0xffffff : 0xbbbbbb);
        }
        repaint();
    }

    public void addTabsListener(SelectionListener l) {
        if (!tabsListeners.contains(l)) {
            tabsListeners.addElement(l);
        }
    }

    public void removeTabsListener(SelectionListener l) {
        tabsListeners.removeElement(l);
    }
}
