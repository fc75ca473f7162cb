// Stand-in for the LWUIT toolkit's BoxLayout: children in a row (X_AXIS) or a column (Y_AXIS) at their
// preferred widths or heights, stretched across the other axis.
package com.sun.lwuit.layouts;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.geom.Dimension;

public class BoxLayout extends Layout {
    public static final int X_AXIS = 1;
    public static final int Y_AXIS = 2;

    private final int axis;

    public BoxLayout(int axis) {
        this.axis = axis;
    }

    @Override
    public void layoutContainer(Container parent, int areaW, int areaH) {
        int pos = 0;
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component c = parent.getComponentAt(i);
            if (axis == X_AXIS) {
                int w = c.getPreferredW() + marginW(c);
                place(c, pos, 0, w, areaH);
                pos += w;
            } else {
                int h = c.getPreferredH() + marginH(c);
                place(c, 0, pos, areaW, h);
                pos += h;
            }
        }
    }

    @Override
    public Dimension getPreferredSize(Container parent) {
        int w = 0;
        int h = 0;
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component c = parent.getComponentAt(i);
            int cw = c.getPreferredW() + marginW(c);
            int ch = c.getPreferredH() + marginH(c);
            if (axis == X_AXIS) {
                w += cw;
                h = Math.max(h, ch);
            } else {
                h += ch;
                w = Math.max(w, cw);
            }
        }
        return new Dimension(w, h);
    }
}
