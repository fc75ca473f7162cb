// Stand-in for the LWUIT toolkit's Layout: the common base of the layouts; places a container's
// children by their preferred sizes and margins.
package com.sun.lwuit.layouts;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Style;

public abstract class Layout {
    /**
     * Places the children of parent inside its content area, which starts at 0,0 (inside the
     * padding) and is areaW x areaH.
     */
    public abstract void layoutContainer(Container parent, int areaW, int areaH);

    /** The size the children need, without the parent's padding. */
    public abstract Dimension getPreferredSize(Container parent);

    /** Records the constraint a child was added with. */
    public void addLayoutComponent(Object constraint, Component comp, Container c) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    static int marginW(Component c) {
        Style s = c.getStyle();
        return s.getMargin(Component.LEFT) + s.getMargin(Component.RIGHT);
    }

    static int marginH(Component c) {
        Style s = c.getStyle();
        return s.getMargin(Component.TOP) + s.getMargin(Component.BOTTOM);
    }

    /** Gives c the outer box x, y, w, h, less its margins. */
    static void place(Component c, int x, int y, int w, int h) {
        Style s = c.getStyle();
        c.setX(x + s.getMargin(Component.LEFT));
        c.setY(y + s.getMargin(Component.TOP));
        c.setWidth(Math.max(0, w - s.getMargin(Component.LEFT) - s.getMargin(Component.RIGHT)));
        c.setHeight(Math.max(0, h - s.getMargin(Component.TOP) - s.getMargin(Component.BOTTOM)));
    }
}
