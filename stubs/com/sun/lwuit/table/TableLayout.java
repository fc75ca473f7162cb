// Stand-in for the LWUIT toolkit's TableLayout: a grid whose columns take the widest preferred width
// and rows the tallest preferred height; cells may span columns and rows and align their component.
package com.sun.lwuit.table;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.Layout;
import com.sun.lwuit.plaf.Style;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public class TableLayout extends Layout {

    /** Where a component sits in the table: spans and horizontal alignment. */
    public static class Constraint {
        /**
         * This stub's Constraint holds only the spans and a horizontal alignment, while LWUIT's
         * Constraint also takes width and height percentages and a vertical alignment, so none of
         * those can be set through this stub.
         */
        private int horizontalSpan = 1;
        private int verticalSpan = 1;
        // -1: the component fills the cell width
        private int horizontalAlign = -1;

        public void setHorizontalSpan(int span) {
            horizontalSpan = Math.max(1, span);
        }

        public void setVerticalSpan(int span) {
            verticalSpan = Math.max(1, span);
        }

        /** Component.LEFT, CENTER or RIGHT. */
        public void setHorizontalAlign(int align) {
            horizontalAlign = align;
        }
    }

    private final int rows;
    private final int columns;
    private final Map<Component, Constraint> constraints = new WeakHashMap<>();

    public TableLayout(int rows, int columns) {
        this.rows = Math.max(1, rows);
        this.columns = Math.max(1, columns);
    }

    public Constraint createConstraint() {
        return new Constraint();
    }

    @Override
    public synchronized void addLayoutComponent(Object constraint, Component comp, Container c) {
        if (constraint instanceof Constraint) {
            constraints.put(comp, (Constraint) constraint);
        } else if (!constraints.containsKey(comp)) {
            constraints.put(comp, new Constraint());
        }
    }

    @Override
    public synchronized void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    private synchronized Constraint constraintOf(Component c) {
        Constraint k = constraints.get(c);
        return k != null ? k : new Constraint();
    }

    /** Cell positions: for each child {row, column, rowSpan, colSpan}. */
    private int[][] arrange(Container parent) {
        int n = parent.getComponentCount();
        int[][] cells = new int[n][];
        ArrayList<boolean[]> used = new ArrayList<>();
        int row = 0;
        int col = 0;
        for (int i = 0; i < n; i++) {
            Constraint k = constraintOf(parent.getComponentAt(i));
            int hs = Math.min(columns, k.horizontalSpan);
            // find the next free cell with room for the span
            while (true) {
                if (col + hs > columns) {
                    row++;
                    col = 0;
                }
                while (used.size() <= row) {
                    used.add(new boolean[columns]);
                }
                boolean free = true;
                for (int c = col; c < col + hs; c++) {
                    if (used.get(row)[c]) {
                        free = false;
                        break;
                    }
                }
                if (free) {
                    break;
                }
                col++;
            }
            for (int r = row; r < row + k.verticalSpan; r++) {
                while (used.size() <= r) {
                    used.add(new boolean[columns]);
                }
                for (int c = col; c < col + hs; c++) {
                    used.get(r)[c] = true;
                }
            }
            cells[i] = new int[] {row, col, k.verticalSpan, hs};
            col += hs;
        }
        return cells;
    }

    private int rowCount(int[][] cells) {
        int r = rows;
        for (int[] c : cells) {
            r = Math.max(r, c[0] + c[2]);
        }
        return r;
    }

    private int[] columnWidths(Container parent, int[][] cells) {
        int[] w = new int[columns];
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][3] == 1) {
                Component c = parent.getComponentAt(i);
                w[cells[i][1]] = Math.max(w[cells[i][1]], c.getPreferredW() + outerW(c));
            }
        }
        return w;
    }

    private int[] rowHeights(Container parent, int[][] cells, int rowCount) {
        int[] h = new int[rowCount];
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][2] == 1) {
                Component c = parent.getComponentAt(i);
                h[cells[i][0]] = Math.max(h[cells[i][0]], c.getPreferredH() + outerH(c));
            }
        }
        return h;
    }

    private static int outerW(Component c) {
        Style s = c.getStyle();
        return s.getMargin(Component.LEFT) + s.getMargin(Component.RIGHT);
    }

    private static int outerH(Component c) {
        Style s = c.getStyle();
        return s.getMargin(Component.TOP) + s.getMargin(Component.BOTTOM);
    }

    @Override
    public void layoutContainer(Container parent, int areaW, int areaH) {
        int[][] cells = arrange(parent);
        int rc = rowCount(cells);
        int[] colW = columnWidths(parent, cells);
        int[] rowH = rowHeights(parent, cells, rc);
        int total = 0;
        for (int w : colW) {
            total += w;
        }
        // too wide: shrink the columns in proportion; narrower: the last column takes the rest
        if (total > areaW && total > 0) {
            int sum = 0;
            for (int i = 0; i < columns; i++) {
                colW[i] = colW[i] * areaW / total;
                sum += colW[i];
            }
            colW[columns - 1] += areaW - sum;
        } else if (total < areaW) {
            colW[columns - 1] += areaW - total;
        }
        int[] colX = new int[columns + 1];
        for (int i = 0; i < columns; i++) {
            colX[i + 1] = colX[i] + colW[i];
        }
        int[] rowY = new int[rc + 1];
        for (int i = 0; i < rc; i++) {
            rowY[i + 1] = rowY[i] + rowH[i];
        }
        for (int i = 0; i < cells.length; i++) {
            Component c = parent.getComponentAt(i);
            int[] cell = cells[i];
            int x = colX[cell[1]];
            int w = colX[Math.min(columns, cell[1] + cell[3])] - x;
            int y = rowY[cell[0]];
            int h = rowY[Math.min(rc, cell[0] + cell[2])] - y;
            int align = constraintOf(c).horizontalAlign;
            Style s = c.getStyle();
            int cw = w;
            int cx = x;
            if (align >= 0) {
                cw = Math.min(w, c.getPreferredW() + outerW(c));
                if (align == Component.CENTER) {
                    cx = x + (w - cw) / 2;
                } else if (align == Component.RIGHT) {
                    cx = x + w - cw;
                }
            }
            c.setX(cx + s.getMargin(Component.LEFT));
            c.setY(y + s.getMargin(Component.TOP));
            c.setWidth(Math.max(0, cw - outerW(c)));
            c.setHeight(Math.max(0, h - outerH(c)));
        }
    }

    @Override
    public Dimension getPreferredSize(Container parent) {
        int[][] cells = arrange(parent);
        int rc = rowCount(cells);
        int w = 0;
        for (int cw : columnWidths(parent, cells)) {
            w += cw;
        }
        int h = 0;
        for (int rh : rowHeights(parent, cells, rc)) {
            h += rh;
        }
        // spanning cells wider than the columns they cover widen the table
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][3] > 1) {
                Component c = parent.getComponentAt(i);
                w = Math.max(w, c.getPreferredW() + outerW(c));
            }
        }
        return new Dimension(w, h);
    }
}
