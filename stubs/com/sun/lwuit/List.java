// Stand-in for the LWUIT toolkit's List: shows the items of a ListModel through a cell renderer,
// scrolls, selects an item on tap or with up/down (the model tells its selection listeners) and tells
// its ActionListeners when an item is activated.
package com.sun.lwuit;

import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.list.ListCellRenderer;
import com.sun.lwuit.list.ListModel;
import com.sun.lwuit.plaf.Style;

import java.util.Vector;

public class List extends Component {
    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;

    private volatile ListModel model;
    private volatile ListCellRenderer renderer = new DefaultRenderer();
    private int orientation = VERTICAL;
    private boolean ignoreFocusComponentWhenUnfocused = true;
    private final Vector<ActionListener> actionListeners = new Vector<>();
    private final DataChangedListener modelListener = new DataChangedListener() {
        public void dataChanged(int type, int index) {
            repaint();
        }
    };
    // pointer state: where the press was and whether it turned into a drag
    private int pressX;
    private int pressY;
    private boolean dragged;

    /** Shows each item's text in a label. */
    static class DefaultRenderer extends Label implements ListCellRenderer {
        DefaultRenderer() {
            setCellRenderer(true);
        }

        String defaultUIID() {
            return "ListRenderer";
        }

        public Component getListCellRendererComponent(List list, Object value, int index, boolean isSelected) {
            setText(value != null ? value.toString() : "");
            return this;
        }

        public Component getListFocusComponent(List list) {
            // No focus component is painted behind the selected item with this stub's default
            // renderer, unlike LWUIT's default list renderer, which returns its own focus label
            // for that.
            return null;
        }
    }

    public List() {
        this(new VectorListModel(new Vector<Object>()));
    }

    public List(Object[] items) {
        this(new VectorListModel(items));
    }

    public List(Vector items) {
        this(new VectorListModel(items));
    }

    List(ListModel model) {
        setModel(model);
        setFocusable(true);
        setScrollableYImpl(true);
    }

    String defaultUIID() {
        return "List";
    }

    public ListModel getModel() {
        return model;
    }

    public void setModel(ListModel m) {
        ListModel old = model;
        if (old != null) {
            old.removeDataChangedListener(modelListener);
        }
        model = m;
        m.addDataChangedListener(modelListener);
        scrollY = 0;
        scrollX = 0;
        repaint();
    }

    /** Stops following the model (for lists that are thrown away, such as combo box popups). */
    void detachModel() {
        model.removeDataChangedListener(modelListener);
    }

    public void setRenderer(ListCellRenderer renderer) {
        this.renderer = renderer;
        repaint();
    }

    ListCellRenderer getRendererImpl() {
        return renderer;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /** When false, the renderer's focus component is drawn behind the selection even without focus. */
    public void setIgnoreFocusComponentWhenUnfocused(boolean ignore) {
        this.ignoreFocusComponentWhenUnfocused = ignore;
    }

    public void addActionListener(ActionListener l) {
        if (!actionListeners.contains(l)) {
            actionListeners.addElement(l);
        }
    }

    void fireActionEvent() {
        Object[] ls = actionListeners.toArray();
        ActionEvent evt = new ActionEvent(this);
        for (Object l : ls) {
            ((ActionListener) l).actionPerformed(evt);
        }
    }

    /** Selection listeners are kept by the model. */
    public void addSelectionListener(SelectionListener l) {
        model.addSelectionListener(l);
    }

    public void addItem(Object item) {
        model.addItem(item);
    }

    public int size() {
        return model.getSize();
    }

    public boolean contains(Object item) {
        return model.indexOf(item) >= 0;
    }

    public int getSelectedIndex() {
        return model.getSelectedIndex();
    }

    public Object getSelectedItem() {
        int i = model.getSelectedIndex();
        if (i < 0 || i >= model.getSize()) {
            return null;
        }
        return model.getItemAt(i);
    }

    public void setSelectedIndex(int index) {
        setSelectedIndex(index, true);
    }

    public void setSelectedIndex(int index, boolean scrollToSelection) {
        model.setSelectedIndex(index);
        if (scrollToSelection) {
            scrollToIndex(index);
        }
        repaint();
    }

    public void setSelectedItem(Object item) {
        int i = model.indexOf(item);
        if (i >= 0) {
            setSelectedIndex(i);
        }
    }

    // ---- geometry --------------------------------------------------------------------------------

    private Component cell(int i, boolean selected) {
        return renderer.getListCellRendererComponent(this, model.getItemAt(i), i, selected);
    }

    /** Size of item i along the list's axis. */
    private int itemExtent(int i) {
        // Each item is measured by rendering it, so items may differ in size here, unlike LWUIT,
        // which gives every cell the same size, taken from the rendering prototype or the first
        // item.
        Component c = cell(i, i == model.getSelectedIndex());
        if (c == null) {
            return 0;
        }
        Style s = c.getStyle();
        if (orientation == VERTICAL) {
            return c.getPreferredH() + s.getMargin(TOP) + s.getMargin(BOTTOM);
        }
        return c.getPreferredW() + s.getMargin(LEFT) + s.getMargin(RIGHT);
    }

    private int innerW() {
        return Math.max(0, getWidth() - getInsetLeft() - getInsetRight());
    }

    private int innerH() {
        return Math.max(0, getHeight() - getInsetTop() - getInsetBottom());
    }

    private void scrollToIndex(int index) {
        int n = model.getSize();
        if (index < 0 || index >= n) {
            return;
        }
        int pos = 0;
        for (int i = 0; i < index; i++) {
            pos += itemExtent(i);
        }
        int ext = itemExtent(index);
        int view = orientation == VERTICAL ? innerH() : innerW();
        int scroll = orientation == VERTICAL ? scrollY : scrollX;
        if (view <= 0) {
            return;
        }
        if (pos < scroll) {
            scroll = pos;
        } else if (pos + ext > scroll + view) {
            scroll = pos + ext - view;
        }
        if (orientation == VERTICAL) {
            scrollY = Math.max(0, scroll);
        } else {
            scrollX = Math.max(0, scroll);
        }
    }

    /** The index of the item at the absolute point, or -1. */
    int indexAt(int ax, int ay) {
        int along = orientation == VERTICAL
                ? ay - (getAbsoluteY() + getInsetTop()) + scrollY
                : ax - (getAbsoluteX() + getInsetLeft()) + scrollX;
        if (along < 0) {
            return -1;
        }
        int pos = 0;
        int n = model.getSize();
        for (int i = 0; i < n; i++) {
            int ext = itemExtent(i);
            if (along < pos + ext) {
                return i;
            }
            pos += ext;
        }
        return -1;
    }

    @Override
    protected Dimension calcPreferredSize() {
        int n = model.getSize();
        int along = 0;
        int across = 0;
        int sel = model.getSelectedIndex();
        for (int i = 0; i < n; i++) {
            Component c = cell(i, i == sel);
            if (c == null) {
                continue;
            }
            Style s = c.getStyle();
            int w = c.getPreferredW() + s.getMargin(LEFT) + s.getMargin(RIGHT);
            int h = c.getPreferredH() + s.getMargin(TOP) + s.getMargin(BOTTOM);
            if (orientation == VERTICAL) {
                along += h;
                across = Math.max(across, w);
            } else {
                along += w;
                across = Math.max(across, h);
            }
        }
        int w = orientation == VERTICAL ? across : along;
        int h = orientation == VERTICAL ? along : across;
        return new Dimension(w + getInsetLeft() + getInsetRight(), h + getInsetTop() + getInsetBottom());
    }

    @Override
    public Dimension getScrollDimension() {
        return calcPreferredSize();
    }

    // ---- painting --------------------------------------------------------------------------------

    /** Paints renderer component c for item i in the given box (g coordinates). */
    void paintCell(Graphics g, Component c, boolean selected, int x, int y, int w, int h) {
        Style s = c.getStyle();
        c.setX(x + s.getMargin(LEFT));
        c.setY(y + s.getMargin(TOP));
        c.setWidth(Math.max(0, w - s.getMargin(LEFT) - s.getMargin(RIGHT)));
        c.setHeight(Math.max(0, h - s.getMargin(TOP) - s.getMargin(BOTTOM)));
        if (c instanceof Container) {
            ((Container) c).layoutTree();
        }
        c.paintComponent(g);
    }

    @Override
    void paintContent(Graphics g, Style s) {
        int cx = getX() + getInsetLeft();
        int cy = getY() + getInsetTop();
        int[] clip = g.clipRect(cx, cy, innerW(), innerH());
        try {
            int n = model.getSize();
            int sel = model.getSelectedIndex();
            boolean showFocus = hasFocus() || !ignoreFocusComponentWhenUnfocused;
            int pos = 0;
            int view = orientation == VERTICAL ? innerH() : innerW();
            int scroll = orientation == VERTICAL ? scrollY : scrollX;
            for (int i = 0; i < n; i++) {
                boolean selected = i == sel;
                Component c = cell(i, selected);
                if (c == null) {
                    continue;
                }
                if (c.isCellRenderer()) {
                    c.setFocus(selected && showFocus);
                }
                Style cs = c.getStyle();
                int ext = orientation == VERTICAL
                        ? c.getPreferredH() + cs.getMargin(TOP) + cs.getMargin(BOTTOM)
                        : c.getPreferredW() + cs.getMargin(LEFT) + cs.getMargin(RIGHT);
                int start = pos - scroll;
                if (start + ext > 0 && start < view) {
                    int x = orientation == VERTICAL ? cx : cx + start;
                    int y = orientation == VERTICAL ? cy + start : cy;
                    int w = orientation == VERTICAL ? innerW() : ext;
                    int h = orientation == VERTICAL ? ext : innerH();
                    if (selected && showFocus) {
                        Component focus = renderer.getListFocusComponent(this);
                        if (focus != null) {
                            paintCell(g, focus, true, x, y, w, h);
                            // the renderer is asked again since the focus component may be the same object
                            c = cell(i, true);
                            if (c.isCellRenderer()) {
                                c.setFocus(true);
                            }
                        }
                    }
                    paintCell(g, c, selected, x, y, w, h);
                }
                pos += ext;
            }
        } finally {
            g.restoreClip(clip);
        }
    }

    // ---- input -----------------------------------------------------------------------------------

    @Override
    boolean acceptsPointer() {
        return isEnabled();
    }

    @Override
    void pointerPressed(int ax, int ay) {
        pressX = ax;
        pressY = ay;
        dragged = false;
    }

    @Override
    boolean pointerDragged(int ax, int ay, int dx, int dy) {
        if (Math.abs(ax - pressX) + Math.abs(ay - pressY) > 8) {
            dragged = true;
        }
        Dimension d = calcPreferredSize();
        if (orientation == VERTICAL) {
            int max = Math.max(0, d.getHeight() - getInsetTop() - getInsetBottom() - innerH());
            int old = scrollY;
            scrollY = Math.max(0, Math.min(max, scrollY - dy));
            if (old != scrollY) {
                repaint();
                return true;
            }
        } else {
            int max = Math.max(0, d.getWidth() - getInsetLeft() - getInsetRight() - innerW());
            int old = scrollX;
            scrollX = Math.max(0, Math.min(max, scrollX - dx));
            if (old != scrollX) {
                repaint();
                return true;
            }
        }
        return false;
    }

    @Override
    void pointerReleased(int ax, int ay) {
        if (dragged || !containsPoint(ax, ay) || !isEnabled()) {
            return;
        }
        int i = indexAt(ax, ay);
        if (i >= 0) {
            setSelectedIndex(i, false);
            fireActionEvent();
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        int game = Display.gameAction(keyCode);
        int n = model.getSize();
        int sel = model.getSelectedIndex();
        int back = orientation == VERTICAL ? Display.GAME_UP : Display.GAME_LEFT;
        int forward = orientation == VERTICAL ? Display.GAME_DOWN : Display.GAME_RIGHT;
        if (game == back && sel > 0) {
            setSelectedIndex(sel - 1);
        } else if (game == forward && sel < n - 1) {
            setSelectedIndex(sel + 1);
        } else if (game == Display.GAME_FIRE && sel >= 0) {
            fireActionEvent();
        } else if ((game == back || game == forward) && isHandlesInput()) {
            // a list that handles input keeps the arrow keys at its ends too
            return;
        } else {
            super.keyPressed(keyCode);
        }
    }
}
