// Stand-in for the LWUIT toolkit's ComboBox: shows the selected item; a tap (or fire) opens a popup
// list made by createPopupList() over the same model; choosing an item selects it and tells the combo
// box's ActionListeners.
package com.sun.lwuit;

import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.list.ListModel;
import com.sun.lwuit.plaf.Style;

import java.util.Vector;

public class ComboBox extends List {
    private Dialog popup;

    public ComboBox() {
        super(new Vector());
    }

    public ComboBox(Object[] items) {
        super(items);
    }

    String defaultUIID() {
        return "ComboBox";
    }

    /** The list shown in the popup: the combo box's model and renderer. */
    protected List createPopupList() {
        List l = new List(getModel());
        l.setRenderer(getRendererImpl());
        return l;
    }

    private int arrowSize(Style s) {
        return s.getFont().getHeight() * 2 / 3;
    }

    private Component selectedCell() {
        ListModel m = getModel();
        int sel = m.getSelectedIndex();
        Object item = sel >= 0 && sel < m.getSize() ? m.getItemAt(sel) : null;
        return getRendererImpl().getListCellRendererComponent(this, item, sel, false);
    }

    @Override
    protected Dimension calcPreferredSize() {
        Style s = getStyle();
        int w = 0;
        int h = s.getFont().getHeight();
        ListModel m = getModel();
        // wide enough for the widest item
        for (int i = 0; i < m.getSize(); i++) {
            Component c = getRendererImpl().getListCellRendererComponent(this, m.getItemAt(i), i, false);
            if (c != null) {
                w = Math.max(w, c.getPreferredW());
                h = Math.max(h, c.getPreferredH());
            }
        }
        return new Dimension(w + arrowSize(s) + 4 + getInsetLeft() + getInsetRight(), h + getInsetTop() + getInsetBottom());
    }

    @Override
    void paintContent(Graphics g, Style s) {
        int cx = getX() + getInsetLeft();
        int cy = getY() + getInsetTop();
        int cw = getWidth() - getInsetLeft() - getInsetRight();
        int ch = getHeight() - getInsetTop() - getInsetBottom();
        int arrow = arrowSize(s);
        Component c = selectedCell();
        if (c != null) {
            if (c.isCellRenderer()) {
                c.setFocus(false);
            }
            paintCell(g, c, false, cx, cy, Math.max(0, cw - arrow - 4), ch);
        }
        // the drop-down arrow
        g.setColor(s.getFgColor());
        int ax = cx + cw - arrow;
        int ay = cy + (ch - arrow / 2) / 2;
        for (int i = 0; i < arrow / 2; i++) {
            g.drawLine(ax + i, ay + i, ax + arrow - 1 - i, ay + i);
        }
    }

    @Override
    boolean pointerDragged(int ax, int ay, int dx, int dy) {
        return false;
    }

    @Override
    void pointerReleased(int ax, int ay) {
        if (containsPoint(ax, ay) && isEnabled()) {
            openPopup();
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        if (Display.gameAction(keyCode) == Display.GAME_FIRE && isEnabled()) {
            openPopup();
        } else {
            Display.getInstance().markKeyUnhandled();
        }
    }

    private void openPopup() {
        if (popup != null && popup.isShowingImpl()) {
            return;
        }
        final List list = createPopupList();
        final Dialog d = new Dialog();
        d.setLayout(new BorderLayout());
        d.addComponent(BorderLayout.CENTER, list);
        list.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                d.dispose();
                list.detachModel();
                repaint();
                fireActionEvent();
            }
        });
        popup = d;
        d.showPacked(BorderLayout.CENTER, false);
        list.requestFocus();
    }
}
