// Stand-in for the LWUIT toolkit's ButtonGroup: radio buttons of which at most one is selected.
package com.sun.lwuit;

import java.util.Vector;

public class ButtonGroup {
    private final Vector<RadioButton> buttons = new Vector<>();

    public ButtonGroup() {
    }

    public void add(RadioButton rb) {
        if (rb == null || buttons.contains(rb)) {
            return;
        }
        buttons.addElement(rb);
        rb.group = this;
        if (rb.isSelected()) {
            select(rb);
        }
    }

    public int getButtonCount() {
        return buttons.size();
    }

    public RadioButton getRadioButton(int index) {
        return buttons.elementAt(index);
    }

    /** The index of the selected button, or -1 when none is selected. */
    public int getSelectedIndex() {
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.elementAt(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    public void setSelected(int index) {
        buttons.elementAt(index).setSelected(true);
    }

    public void clearSelection() {
        for (RadioButton rb : buttons) {
            rb.setSelectedFlag(false);
            rb.repaint();
        }
    }

    synchronized void select(RadioButton rb) {
        for (RadioButton other : buttons) {
            other.setSelectedFlag(other == rb);
        }
    }
}
