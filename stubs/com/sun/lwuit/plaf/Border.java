// Stand-in for the LWUIT toolkit's Border: empty, line, round and raised bevel borders painted around a
// component.
package com.sun.lwuit.plaf;

import com.sun.lwuit.Graphics;

public class Border {
    private static final int EMPTY = 0;
    private static final int LINE = 1;
    private static final int ROUND = 2;
    private static final int BEVEL_RAISED = 3;

    private static final Border EMPTY_BORDER = new Border(EMPTY, 0, 0, 0);

    private final int type;
    private final int thickness;
    private final int arcWidth;
    private final int arcHeight;

    private Border(int type, int thickness, int arcWidth, int arcHeight) {
        this.type = type;
        this.thickness = thickness;
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
    }

    public static Border createEmpty() {
        return EMPTY_BORDER;
    }

    /** A line of the given thickness in the component's foreground colour. */
    public static Border createLineBorder(int thickness) {
        return new Border(LINE, thickness, 0, 0);
    }

    /** A one pixel rounded rectangle in the component's foreground colour. */
    public static Border createRoundBorder(int arcWidth, int arcHeight) {
        return new Border(ROUND, 1, arcWidth, arcHeight);
    }

    public static Border createBevelRaised() {
        return new Border(BEVEL_RAISED, 2, 0, 0);
    }

    public boolean isEmpty() {
        return type == EMPTY;
    }

    /** The room the border takes on each side. */
    public int getThickness() {
        return thickness;
    }

    /** Paints the border inside the rectangle x, y, w, h; color is the component's foreground colour. */
    public void paint(Graphics g, int x, int y, int w, int h, int color) {
        if (type == EMPTY || w <= 0 || h <= 0) {
            return;
        }
        int oldColor = g.getColor();
        switch (type) {
            case LINE:
                g.setColor(color);
                for (int i = 0; i < thickness; i++) {
                    g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
                }
                break;
            case ROUND:
                g.setColor(color);
                g.drawRoundRect(x, y, w - 1, h - 1, arcWidth, arcHeight);
                break;
            default:
                // raised bevel: light top-left edges, dark bottom-right edges
                for (int i = 0; i < thickness; i++) {
                    g.setColor(i == 0 ? 0xffffff : 0xdddddd);
                    g.drawLine(x + i, y + i, x + w - 1 - i, y + i);
                    g.drawLine(x + i, y + i, x + i, y + h - 1 - i);
                    g.setColor(i == 0 ? 0x404040 : 0x808080);
                    g.drawLine(x + i, y + h - 1 - i, x + w - 1 - i, y + h - 1 - i);
                    g.drawLine(x + w - 1 - i, y + i, x + w - 1 - i, y + h - 1 - i);
                }
                break;
        }
        g.setColor(oldColor);
    }
}
