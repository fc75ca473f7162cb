// Stand-in for the LWUIT toolkit's BorderLayout: north and south at their preferred heights, west and
// east at their preferred widths, center takes the rest.
package com.sun.lwuit.layouts;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.geom.Dimension;

import java.util.Map;
import java.util.WeakHashMap;

public class BorderLayout extends Layout {
    public static final String CENTER = "Center";
    public static final String NORTH = "North";
    public static final String SOUTH = "South";
    public static final String EAST = "East";
    public static final String WEST = "West";

    private final Map<Component, String> positions = new WeakHashMap<>();

    public BorderLayout() {
    }

    @Override
    public synchronized void addLayoutComponent(Object constraint, Component comp, Container c) {
        // Here a null or non-String constraint means CENTER, and an unknown String is stored but
        // never placed, whereas LWUIT's BorderLayout throws IllegalArgumentException for a missing
        // or unknown constraint.
        String pos = constraint instanceof String ? (String) constraint : CENTER;
        if (constraint == null && positions.containsKey(comp)) {
            return;
        }
        // one component per position: a new one takes the place of the old
        positions.entrySet().removeIf(e -> e.getKey() != comp && e.getKey().getParent() == c && pos.equals(e.getValue()));
        // The displaced component only loses its position: it stays a child of the container and
        // is never placed. LWUIT removes it from the container.
        positions.put(comp, pos);
    }

    @Override
    public synchronized void removeLayoutComponent(Component comp) {
        positions.remove(comp);
    }

    private synchronized Component at(Container parent, String pos) {
        Component found = null;
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component c = parent.getComponentAt(i);
            if (pos.equals(positions.get(c))) {
                found = c;
            }
        }
        return found;
    }

    @Override
    public void layoutContainer(Container parent, int areaW, int areaH) {
        Component north = at(parent, NORTH);
        Component south = at(parent, SOUTH);
        Component east = at(parent, EAST);
        Component west = at(parent, WEST);
        Component center = at(parent, CENTER);
        int top = 0;
        int bottom = areaH;
        int left = 0;
        int right = areaW;
        if (north != null) {
            int h = Math.min(areaH, north.getPreferredH() + marginH(north));
            place(north, 0, 0, areaW, h);
            top = h;
        }
        if (south != null) {
            int h = Math.min(Math.max(0, areaH - top), south.getPreferredH() + marginH(south));
            place(south, 0, areaH - h, areaW, h);
            bottom = areaH - h;
        }
        int midH = Math.max(0, bottom - top);
        if (west != null) {
            int w = Math.min(areaW, west.getPreferredW() + marginW(west));
            place(west, 0, top, w, midH);
            left = w;
        }
        if (east != null) {
            int w = Math.min(Math.max(0, areaW - left), east.getPreferredW() + marginW(east));
            place(east, areaW - w, top, w, midH);
            right = areaW - w;
        }
        if (center != null) {
            place(center, left, top, Math.max(0, right - left), midH);
        }
    }

    @Override
    public Dimension getPreferredSize(Container parent) {
        Component north = at(parent, NORTH);
        Component south = at(parent, SOUTH);
        Component east = at(parent, EAST);
        Component west = at(parent, WEST);
        Component center = at(parent, CENTER);
        int midW = 0;
        int midH = 0;
        if (west != null) {
            midW += west.getPreferredW() + marginW(west);
            midH = Math.max(midH, west.getPreferredH() + marginH(west));
        }
        if (east != null) {
            midW += east.getPreferredW() + marginW(east);
            midH = Math.max(midH, east.getPreferredH() + marginH(east));
        }
        if (center != null) {
            midW += center.getPreferredW() + marginW(center);
            midH = Math.max(midH, center.getPreferredH() + marginH(center));
        }
        int w = midW;
        int h = midH;
        if (north != null) {
            w = Math.max(w, north.getPreferredW() + marginW(north));
            h += north.getPreferredH() + marginH(north);
        }
        if (south != null) {
            w = Math.max(w, south.getPreferredW() + marginW(south));
            h += south.getPreferredH() + marginH(south);
        }
        return new Dimension(w, h);
    }
}
