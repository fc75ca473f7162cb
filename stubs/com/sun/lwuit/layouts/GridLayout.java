// Stand-in for the LWUIT toolkit's GridLayout: equal cells, filled row by row; extra children add rows.
package com.sun.lwuit.layouts;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.geom.Dimension;

public class GridLayout extends Layout {
    private final int rows;
    private final int columns;

    public GridLayout(int rows, int columns) {
        // Here rows or columns below one are raised to one, while LWUIT's GridLayout throws an
        // IllegalArgumentException for them.
        this.rows = Math.max(1, rows);
        this.columns = Math.max(1, columns);
    }

    private int rowCount(Container parent) {
        return Math.max(rows, (parent.getComponentCount() + columns - 1) / columns);
    }

    @Override
    public void layoutContainer(Container parent, int areaW, int areaH) {
        int r = rowCount(parent);
        int cellW = areaW / columns;
        int cellH = areaH / r;
        for (int i = 0; i < parent.getComponentCount(); i++) {
            int row = i / columns;
            int col = i % columns;
            place(parent.getComponentAt(i), col * cellW, row * cellH, cellW, cellH);
        }
    }

    @Override
    public Dimension getPreferredSize(Container parent) {
        int maxW = 0;
        int maxH = 0;
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component c = parent.getComponentAt(i);
            maxW = Math.max(maxW, c.getPreferredW() + marginW(c));
            maxH = Math.max(maxH, c.getPreferredH() + marginH(c));
        }
        return new Dimension(maxW * columns, maxH * rowCount(parent));
    }
}
