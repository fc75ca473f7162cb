// Stand-in for the LWUIT toolkit's CheckBox: a button that toggles its selected state when released.
package com.sun.lwuit;

import com.sun.lwuit.plaf.Style;

public class CheckBox extends Button {
    private volatile boolean selected;

    public CheckBox() {
        this("");
    }

    public CheckBox(String text) {
        super(text);
    }

    String defaultUIID() {
        return "CheckBox";
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        repaint();
    }

    @Override
    public void released() {
        if (!isReleaseOutside()) {
            selected = !selected;
        }
        super.released();
    }

    @Override
    int markerSize(Style s) {
        return s.getFont().getHeight() * 3 / 4;
    }

    /**
     * This stub draws an outlined square, filled when selected; LWUIT draws check boxes through
     * its LookAndFeel.
     */
    @Override
    void paintMarker(Graphics g, Style s, int x, int y, int size) {
        g.setColor(s.getFgColor());
        g.drawRect(x, y, size - 1, size - 1);
        if (selected) {
            g.fillRect(x + 3, y + 3, size - 6, size - 6);
        }
    }
}
