// Stand-in for the LWUIT toolkit's Container: holds children, places them with its Layout, paints them,
// scrolls, and finds the component under a point.
package com.sun.lwuit;

import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.FlowLayout;
import com.sun.lwuit.layouts.Layout;
import com.sun.lwuit.plaf.Style;

import java.util.concurrent.CopyOnWriteArrayList;

public class Container extends Component {
    private final CopyOnWriteArrayList<Component> children = new CopyOnWriteArrayList<>();
    private Layout layout;

    public Container() {
        this(new FlowLayout());
    }

    public Container(Layout layout) {
        this.layout = layout;
    }

    String defaultUIID() {
        return "Container";
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
        for (Component c : children) {
            layout.addLayoutComponent(null, c, this);
        }
        repaint();
    }

    Layout getLayoutImpl() {
        return layout;
    }

    public void addComponent(Component cmp) {
        insertComponent(null, cmp);
    }

    /** Adds with a layout constraint: a BorderLayout position string or a TableLayout.Constraint. */
    public void addComponent(Object constraints, Component cmp) {
        insertComponent(constraints, cmp);
    }

    /**
     * In this stub a component that already has a parent is quietly taken out of its old container
     * and added here, whereas LWUIT throws IllegalArgumentException when the added component is
     * already in another container.
     */
    final void insertComponent(Object constraints, Component cmp) {
        Container old = cmp.parent;
        if (old != null) {
            old.detach(cmp);
        }
        cmp.parent = this;
        children.add(cmp);
        layout.addLayoutComponent(constraints, cmp, this);
        repaint();
    }

    public void removeComponent(Component cmp) {
        detach(cmp);
        repaint();
    }

    final void detach(Component cmp) {
        if (children.remove(cmp)) {
            Form f = getComponentForm();
            if (this instanceof Form) {
                f = (Form) this;
            }
            if (f != null) {
                f.componentRemoved(cmp);
            }
            layout.removeLayoutComponent(cmp);
            cmp.parent = null;
        }
    }

    public void removeAll() {
        for (Component c : children) {
            detach(c);
        }
        scrollX = 0;
        scrollY = 0;
        repaint();
    }

    /** True when cmp is this container or lies anywhere inside it. */
    public boolean contains(Component cmp) {
        for (Component c = cmp; c != null; c = c.parent) {
            if (c == this) {
                return true;
            }
        }
        return false;
    }

    public int getComponentCount() {
        return children.size();
    }

    public Component getComponentAt(int index) {
        return children.get(index);
    }

    int childCount() {
        return children.size();
    }

    Component childAt(int index) {
        return children.get(index);
    }

    Iterable<Component> childList() {
        return children;
    }

    /** Lays out and repaints; the layout itself runs on the event thread before painting. */
    public void revalidate() {
        // Unlike LWUIT, where revalidate lays the form out before it returns, this stub only
        // queues a repaint. Child bounds read right after this call are still the old ones until
        // the event thread next paints.
        repaint();
    }

    public void setScrollable(boolean scrollable) {
        setScrollableYImpl(scrollable);
    }

    public void setScrollableY(boolean scrollableY) {
        setScrollableYImpl(scrollableY);
    }

    @Override
    protected Dimension calcPreferredSize() {
        Dimension d = layout.getPreferredSize(this);
        return new Dimension(d.getWidth() + getInsetLeft() + getInsetRight(),
                d.getHeight() + getInsetTop() + getInsetBottom());
    }

    @Override
    public Dimension getScrollDimension() {
        Dimension d = layout.getPreferredSize(this);
        int w = Math.max(getWidth(), d.getWidth() + getInsetLeft() + getInsetRight());
        int h = Math.max(getHeight(), d.getHeight() + getInsetTop() + getInsetBottom());
        return new Dimension(w, h);
    }

    /** Places the children, then lays out the containers among them. */
    void layoutTree() {
        int innerW = Math.max(0, getWidth() - getInsetLeft() - getInsetRight());
        int innerH = Math.max(0, getHeight() - getInsetTop() - getInsetBottom());
        int areaW = innerW;
        int areaH = innerH;
        if (isScrollableYImpl() || isScrollableXImpl()) {
            Dimension pref = layout.getPreferredSize(this);
            if (isScrollableYImpl()) {
                areaH = Math.max(innerH, pref.getHeight());
            }
            if (isScrollableXImpl()) {
                areaW = Math.max(innerW, pref.getWidth());
            }
        }
        scrollY = Math.max(0, Math.min(scrollY, areaH - innerH));
        scrollX = Math.max(0, Math.min(scrollX, areaW - innerW));
        layout.layoutContainer(this, areaW, areaH);
        for (Component c : children) {
            if (c instanceof Container) {
                ((Container) c).layoutTree();
            } else {
                c.laidOut();
            }
        }
    }

    @Override
    void paintContent(Graphics g, Style s) {
        int[] clip = g.clipRect(getX() + getInsetLeft(), getY() + getInsetTop(),
                getWidth() - getInsetLeft() - getInsetRight(), getHeight() - getInsetTop() - getInsetBottom());
        int dx = getX() + getInsetLeft() - scrollX;
        int dy = getY() + getInsetTop() - scrollY;
        g.translate(dx, dy);
        try {
            for (Component c : children) {
                c.paintComponent(g);
            }
        } finally {
            g.translate(-dx, -dy);
            g.restoreClip(clip);
        }
    }

    /** The deepest visible component under the absolute point, or this container. */
    Component componentAtPoint(int ax, int ay) {
        for (int i = children.size() - 1; i >= 0; i--) {
            Component c;
            try {
                c = children.get(i);
            } catch (IndexOutOfBoundsException e) {
                continue;
            }
            if (c.isVisible() && c.containsPoint(ax, ay)) {
                if (c instanceof Container) {
                    return ((Container) c).componentAtPoint(ax, ay);
                }
                return c;
            }
        }
        return this;
    }

    @Override
    boolean pointerDragged(int ax, int ay, int dx, int dy) {
        if (!isScrollableYImpl() && !isScrollableXImpl()) {
            return false;
        }
        int oldX = scrollX;
        int oldY = scrollY;
        Dimension d = layout.getPreferredSize(this);
        int innerW = getWidth() - getInsetLeft() - getInsetRight();
        int innerH = getHeight() - getInsetTop() - getInsetBottom();
        if (isScrollableYImpl()) {
            scrollY = Math.max(0, Math.min(scrollY - dy, d.getHeight() - innerH));
        }
        if (isScrollableXImpl()) {
            scrollX = Math.max(0, Math.min(scrollX - dx, d.getWidth() - innerW));
        }
        if (oldX != scrollX || oldY != scrollY) {
            repaint();
            return true;
        }
        return false;
    }

    /** Scrolls the scrollable containers holding cmp so that it is in view; null does nothing. */
    public void scrollComponentToVisible(Component cmp) {
        if (cmp == null || !contains(cmp)) {
            return;
        }
        for (Container p = cmp.parent; p != null; p = p.parent) {
            if (p.isScrollableYImpl()) {
                int top = cmp.getAbsoluteY() - (p.getAbsoluteY() + p.getInsetTop());
                int innerH = p.getHeight() - p.getInsetTop() - p.getInsetBottom();
                if (top < 0) {
                    p.scrollY = Math.max(0, p.scrollY + top);
                } else if (top + cmp.getHeight() > innerH) {
                    p.scrollY += top + cmp.getHeight() - innerH;
                }
            }
            if (p == this) {
                break;
            }
        }
        repaint();
    }

    @Override
    public void refreshTheme() {
        super.refreshTheme();
        for (Component c : children) {
            c.refreshTheme();
        }
    }
}
