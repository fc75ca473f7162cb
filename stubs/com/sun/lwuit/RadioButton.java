// Stand-in for the LWUIT toolkit's RadioButton: a button that becomes selected when released; in a
// ButtonGroup, selecting one deselects the others.
package com.sun.lwuit;

import com.sun.lwuit.plaf.Style;

public class RadioButton extends Button {
    private volatile boolean selected;
    ButtonGroup group;

    public RadioButton() {
        this("");
    }

    public RadioButton(String text) {
        super(text);
    }

    String defaultUIID() {
        return "RadioButton";
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        if (selected && group != null) {
            group.select(this);
        } else {
            this.selected = selected;
        }
        repaint();
    }

    void setSelectedFlag(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void released() {
        if (!isReleaseOutside()) {
            setSelected(true);
        }
        super.released();
    }

    @Override
    int markerSize(Style s) {
        return s.getFont().getHeight() * 3 / 4;
    }

    @Override
    void paintMarker(Graphics g, Style s, int x, int y, int size) {
        g.setColor(s.getFgColor());
        g.drawRoundRect(x, y, size - 1, size - 1, size, size);
        if (selected) {
            g.fillRoundRect(x + 3, y + 3, size - 6, size - 6, size - 6, size - 6);
        }
    }
}
