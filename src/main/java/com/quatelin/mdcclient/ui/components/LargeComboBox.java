/*
 * Combo box that draws its items in a large bold system font, both in the closed box and in the
 * popup list. The popup list is made 10 pixels taller than its default preferred height.
 */
package com.quatelin.mdcclient.ui.components;

import com.sun.lwuit.ComboBox;
import com.sun.lwuit.Component;
import com.sun.lwuit.Font;
import com.sun.lwuit.Label;
import com.sun.lwuit.List;
import com.sun.lwuit.list.ListCellRenderer;

public class LargeComboBox extends ComboBox {

    public LargeComboBox(Object[] listItems) {
        super(listItems);
        // set the renderer
        setRenderer(new LargeFontCellRenderrer());
        setFocus(true);
    }

    protected List createPopupList() {
        List l = super.createPopupList();
        // The popup list gets a fresh renderer instance rather than reusing the combo's.
        l.setRenderer(new LargeFontCellRenderrer());
        l.setPreferredH(l.getPreferredH()+10);
        return l;
    }

    private class LargeFontCellRenderrer extends Label implements ListCellRenderer {

        private Label m_Focus = new Label("");

        public LargeFontCellRenderrer() {
            super("");
            Font largeFont = Font.createSystemFontScaled(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
            this.getStyle().setFont(largeFont, false);
            this.getUnselectedStyle().setFont(largeFont, false);
            this.getSelectedStyle().setFont(largeFont, false);
            this.setWidth(20);
            this.setCellRenderer(true);

        }

        /**
         * One Label is reused for every cell: its text is replaced and the same label is returned.
         * Items must be Strings or the cast throws ClassCastException.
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
