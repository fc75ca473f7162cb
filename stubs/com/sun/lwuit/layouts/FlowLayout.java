// Stand-in for the LWUIT toolkit's FlowLayout: children at their preferred sizes in rows that wrap,
// each row aligned left, centred or right.
package com.sun.lwuit.layouts;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.geom.Dimension;

public class FlowLayout extends Layout {
    private final int orientation;

    public FlowLayout() {
        this(Component.LEFT);
    }

    /** orientation is Component.LEFT, CENTER or RIGHT. */
    public FlowLayout(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void layoutContainer(Container parent, int areaW, int areaH) {
        int n = parent.getComponentCount();
        int i = 0;
        int y = 0;
        while (i < n) {
            // collect one row
            int rowW = 0;
            int rowH = 0;
            int end = i;
            while (end < n) {
                Component c = parent.getComponentAt(end);
                int cw = c.getPreferredW() + marginW(c);
                if (end > i && rowW + cw > areaW) {
                    break;
                }
                rowW += cw;
                rowH = Math.max(rowH, c.getPreferredH() + marginH(c));
                end++;
            }
            int x;
            if (orientation == Component.CENTER) {
                x = Math.max(0, (areaW - rowW) / 2);
            } else if (orientation == Component.RIGHT) {
                x = Math.max(0, areaW - rowW);
            } else {
                x = 0;
            }
            for (int k = i; k < end; k++) {
                Component c = parent.getComponentAt(k);
                int cw = Math.min(areaW, c.getPreferredW() + marginW(c));
                place(c, x, y, cw, rowH);
                x += cw;
            }
            y += rowH;
            i = end;
        }
    }

    @Override
    public Dimension getPreferredSize(Container parent) {
        int w = 0;
        int h = 0;
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component c = parent.getComponentAt(i);
            w += c.getPreferredW() + marginW(c);
            h = Math.max(h, c.getPreferredH() + marginH(c));
        }
        // Wrapping is only known once the width is: a container already laid out reports its rows.
        int avail = parent.getWidth();
        if (avail > 0 && w > avail) {
            int rowW = 0;
            int rowH = 0;
            int total = 0;
            int maxW = 0;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component c = parent.getComponentAt(i);
                int cw = c.getPreferredW() + marginW(c);
                int ch = c.getPreferredH() + marginH(c);
                if (rowW > 0 && rowW + cw > avail) {
                    total += rowH;
                    maxW = Math.max(maxW, rowW);
                    rowW = 0;
                    rowH = 0;
                }
                rowW += cw;
                rowH = Math.max(rowH, ch);
            }
            total += rowH;
            return new Dimension(Math.max(maxW, rowW), total);
        }
        return new Dimension(w, h);
    }
}
