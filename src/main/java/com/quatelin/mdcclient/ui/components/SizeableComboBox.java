/*
 * Combo box whose items are drawn in a bold system font of a caller-given size, passed straight to
 * Font.createSystemFontScaled. The size is kept in m_Size and read again each time a popup list is
 * built.
 */
package com.quatelin.mdcclient.ui.components;

import com.sun.lwuit.ComboBox;
import com.sun.lwuit.Component;
import com.sun.lwuit.Font;
import com.sun.lwuit.Label;
import com.sun.lwuit.List;
import com.sun.lwuit.list.ListCellRenderer;

public class SizeableComboBox extends ComboBox {

    /**
     * Public and read on every createPopupList call. A later change affects new popups but not the
     * renderer the constructor already installed for the closed box.
     */
    public int m_Size;

    public SizeableComboBox(Object[] listItems, int size) {
        super(listItems);
        m_Size = size;
        // set the renderer
        setRenderer(new SizeableFontCellRenderer(m_Size));
        setFocus(true);
    }

    protected List createPopupList() {
        List l = super.createPopupList();
        l.setRenderer(new SizeableFontCellRenderer(m_Size));
        return l;
    }

    private class SizeableFontCellRenderer extends Label implements ListCellRenderer {

        private Label m_Focus = new Label("");

        public SizeableFontCellRenderer(int size) {
            super("");
            Font largeFont = 
                Font.createSystemFontScaled(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
            this.getStyle().setFont(largeFont, false);
            this.getUnselectedStyle().setFont(largeFont, false);
            this.getSelectedStyle().setFont(largeFont, false);
            this.setCellRenderer(true);

        }

        /**
         * Reuses this Label for each cell by resetting its text; items must be Strings.
         */
        public Component getListCellRendererComponent(List list, Object value, int index, boolean isSelected) {
            String val = (String)value;
            setText(val);
            return this;
        }

        public Component getListFocusComponent(List list) {
            return m_Focus;
        }
    }
}
