/*
 * Combo box that shows its items in a plain medium system font, in both the closed box and its
 * popup list. The popup list is made 10 pixels taller than its default preferred height. Each
 * constructor and each popup installs its own renderer instance.
 */
package com.quatelin.mdcclient.ui.components;

import com.sun.lwuit.ComboBox;
import com.sun.lwuit.Component;
import com.sun.lwuit.Font;
import com.sun.lwuit.Label;
import com.sun.lwuit.List;
import com.sun.lwuit.list.ListCellRenderer;

public class MediumFontComboBox extends ComboBox {

    /**
     * Starts with no items given; the renderer is still installed, so items added later use the
     * medium font.
     */
    public MediumFontComboBox() {
        this.setRenderer(new MediumFontListCellRenderer());
    }

    public MediumFontComboBox(Object[] listItems) {
        super(listItems);
        this.setRenderer(new MediumFontListCellRenderer());
    }

    protected List createPopupList() {
        List l = super.createPopupList();
        l.setRenderer(new MediumFontListCellRenderer());
        l.setPreferredH(l.getPreferredH() + 10);
        return l;
    }

    private class MediumFontListCellRenderer extends Label implements
            ListCellRenderer {

        public MediumFontListCellRenderer() {
            super("");
            Font mediumFont = Font.createSystemFontScaled(Font.FACE_PROPORTIONAL,
                    Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            this.getStyle().setFont(mediumFont, false);
            this.getUnselectedStyle().setFont(mediumFont, false);
            this.getSelectedStyle().setFont(mediumFont, false);
            this.setCellRenderer(true);
        }

        public Component getListCellRendererComponent(List list,
                Object value, int index, boolean isSelected) {
            // Items must be Strings; any other type fails the cast.
            String val = (String) value;
            setText(val);
            return this;
        }

        public Component getListFocusComponent(List list) {
            // Returns null, so no separate focus component is supplied for the selected row.
            return null;
        }
    }

}
