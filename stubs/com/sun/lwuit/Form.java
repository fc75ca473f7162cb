// Stand-in for the LWUIT toolkit's Form: a top-level container with a title and a content pane, the
// focus owner, a glass pane painted over it, pointer listeners, and the routing of pointer and key
// input to its components.
package com.sun.lwuit;

import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.geom.Rectangle;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.FlowLayout;
import com.sun.lwuit.layouts.Layout;

import java.util.Vector;

public class Form extends Container {
    private final Label titleLabel;
    private final Container contentPane;
    private volatile Painter glassPane;
    private volatile Component focused;
    private final Vector<ActionListener> pointerDraggedListeners = new Vector<>();
    private final Vector<ActionListener> pointerReleasedListeners = new Vector<>();

    // the component that took the current pointer press, and the last pointer position
    private Component pressedComponent;
    private int lastX;
    private int lastY;
    // set when the current pointer drag scrolled something; the release then is no tap
    private boolean dragScrolled;

    public Form() {
        super(new BorderLayout());
        titleLabel = new Label("") {
            @Override
            protected Dimension calcPreferredSize() {
                // no title: no title bar
                return getText().length() == 0 ? new Dimension(0, 0) : super.calcPreferredSize();
            }
        };
        titleLabel.setUIID("Title");
        contentPane = new Container(new FlowLayout());
        contentPane.setUIID("ContentPane");
        contentPane.getUnselectedStyle().setMargin(0, 0, 0, 0);
        insertComponent(BorderLayout.NORTH, titleLabel);
        insertComponent(BorderLayout.CENTER, contentPane);
        contentPane.setScrollableYImpl(true);
    }

    String defaultUIID() {
        return "Form";
    }

    public Container getContentPane() {
        return contentPane;
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
        repaint();
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    // ---- the content pane takes the children --------------------------------------------------

    @Override
    public void addComponent(Component cmp) {
        contentPane.addComponent(cmp);
    }

    @Override
    public void addComponent(Object constraints, Component cmp) {
        contentPane.addComponent(constraints, cmp);
    }

    @Override
    public void removeComponent(Component cmp) {
        contentPane.removeComponent(cmp);
    }

    @Override
    public void removeAll() {
        contentPane.removeAll();
    }

    @Override
    public void setLayout(Layout layout) {
        contentPane.setLayout(layout);
    }

    @Override
    public void setScrollable(boolean scrollable) {
        contentPane.setScrollable(scrollable);
    }

    @Override
    public void setScrollableY(boolean scrollableY) {
        contentPane.setScrollableY(scrollableY);
    }

    // ---- showing -------------------------------------------------------------------------------

    /** Makes this the current form; it is laid out and painted into the screen buffer. */
    public void show() {
        // Only the current form is switched here, with no animation, unlike LWUIT, where show can
        // play the transitions set on the outgoing and incoming forms.
        Display.getInstance().setCurrent(this);
    }

    public void setGlassPane(Painter glassPane) {
        this.glassPane = glassPane;
        repaint();
    }

    public Painter getGlassPane() {
        return glassPane;
    }

    void paintGlassPane(Graphics g) {
        Painter p = glassPane;
        if (p != null) {
            int dx = getX();
            int dy = getY();
            g.translate(dx, dy);
            int alpha = g.getAlpha();
            try {
                p.paint(g, new Rectangle(0, 0, getWidth(), getHeight()));
            } finally {
                g.setAlpha(alpha);
                g.translate(-dx, -dy);
            }
        }
    }

    // ---- focus ---------------------------------------------------------------------------------

    Component getFocusedImpl() {
        return focused;
    }

    void setFocused(Component c) {
        Component old = focused;
        if (old == c) {
            if (c != null && !c.hasFocus()) {
                c.setFocus(true);
            }
            return;
        }
        focused = c;
        if (old != null) {
            old.setFocus(false);
            old.fireFocus(false);
        }
        // a focus listener of the old component may have moved the focus elsewhere: that stands
        if (c != null && focused == c) {
            c.setFocus(true);
            c.fireFocus(true);
        }
        repaint();
    }

    void componentRemoved(Component removed) {
        Component f = focused;
        if (f != null && (f == removed || (removed instanceof Container && ((Container) removed).contains(f)))) {
            focused = null;
            f.setFocus(false);
            f.fireFocus(false);
        }
        if (pressedComponent != null && (pressedComponent == removed
                || (removed instanceof Container && ((Container) removed).contains(pressedComponent)))) {
            pressedComponent = null;
        }
    }

    /** Focusable, visible, enabled components in tree order. */
    private void collectFocusable(Container c, Vector<Component> out) {
        for (Component child : c.childList()) {
            if (!child.isVisible()) {
                continue;
            }
            if (child.isFocusableImpl() && child.isEnabled()) {
                out.addElement(child);
            }
            if (child instanceof Container) {
                collectFocusable((Container) child, out);
            }
        }
    }

    private void moveFocus(int step) {
        Vector<Component> all = new Vector<>();
        collectFocusable(this, all);
        if (all.isEmpty()) {
            return;
        }
        int i = all.indexOf(focused);
        int next = i < 0 ? 0 : Math.max(0, Math.min(all.size() - 1, i + step));
        Component c = all.elementAt(next);
        setFocused(c);
        scrollComponentToVisible(c);
    }

    /** Focuses the first focusable component when nothing has the focus. */
    void handleKeyFocusFirst() {
        if (focused == null) {
            moveFocus(1);
        }
    }

    // ---- pointer input (event thread; absolute screen coordinates) -----------------------------

    public void addPointerDraggedListener(ActionListener l) {
        pointerDraggedListeners.addElement(l);
    }

    public void addPointerReleasedListener(ActionListener l) {
        pointerReleasedListeners.addElement(l);
    }

    public void removePointerReleasedListener(ActionListener l) {
        pointerReleasedListeners.removeElement(l);
    }

    private void fire(Vector<ActionListener> ls, int x, int y) {
        // a listener may remove itself while it runs
        Object[] copy = ls.toArray();
        // The event carries only the source and x, and y is dropped, whereas LWUIT's pointer
        // listeners receive an event that reports both the x and the y of the pointer.
        ActionEvent evt = new ActionEvent(this, x);
        for (Object l : copy) {
            ((ActionListener) l).actionPerformed(evt);
        }
    }

    /** The component that takes a press at the point: the deepest one that handles the pointer. */
    Component pointerTarget(int x, int y) {
        for (Component c = componentAtPoint(x, y); c != null; c = c.parent) {
            if (c.isVisible() && c.acceptsPointer()) {
                return c;
            }
            if (c == this) {
                break;
            }
        }
        return null;
    }

    void handlePointerPressed(int x, int y) {
        lastX = x;
        lastY = y;
        dragScrolled = false;
        Component target = pointerTarget(x, y);
        pressedComponent = target;
        if (target == null) {
            return;
        }
        if (target.isFocusableImpl() && target.isEnabled()) {
            setFocused(target);
        }
        target.pointerPressed(x, y);
    }

    void handlePointerDragged(int x, int y) {
        int dx = x - lastX;
        int dy = y - lastY;
        lastX = x;
        lastY = y;
        fire(pointerDraggedListeners, x, y);
        Component c = pressedComponent != null ? pressedComponent : componentAtPoint(x, y);
        for (; c != null; c = c.parent) {
            if (c.pointerDragged(x, y, dx, dy)) {
                dragScrolled = true;
                return;
            }
        }
    }

    boolean isDragScrolled() {
        return dragScrolled;
    }

    void handlePointerReleased(int x, int y) {
        fire(pointerReleasedListeners, x, y);
        Component target = pressedComponent;
        pressedComponent = null;
        if (target != null) {
            target.pointerReleased(x, y);
        }
    }

    // ---- keys ----------------------------------------------------------------------------------

    /**
     * Gives the key to the focused component and, while it is not used, to each container above it.
     * Without a focused component, the content pane's children get it first. Unused up/down/left/right
     * keys move the focus.
     */
    void handleKey(int code, boolean press) {
        Display d = Display.getInstance();
        Component start = focused;
        if (start != null && (start.getComponentForm() != this && !contains(start))) {
            start = null;
        }
        boolean used = false;
        if (start != null) {
            used = deliverUp(start, code, press, d);
        } else {
            for (Component child : contentPane.childList()) {
                if (deliverOne(child, code, press, d)) {
                    used = true;
                    break;
                }
            }
            if (!used) {
                used = deliverUp(contentPane, code, press, d);
            }
        }
        if (!used && press) {
            int game = Display.gameAction(code);
            if (game == Display.GAME_DOWN || game == Display.GAME_RIGHT) {
                moveFocus(1);
            } else if (game == Display.GAME_UP || game == Display.GAME_LEFT) {
                moveFocus(-1);
            }
        }
    }

    private boolean deliverUp(Component start, int code, boolean press, Display d) {
        for (Component c = start; c != null; c = c.parent) {
            if (c == this) {
                return false;
            }
            if (deliverOne(c, code, press, d)) {
                return true;
            }
        }
        return false;
    }

    private boolean deliverOne(Component c, int code, boolean press, Display d) {
        d.clearKeyUnhandled();
        if (press) {
            c.keyPressed(code);
        } else {
            c.keyReleased(code);
        }
        return !d.isKeyUnhandled();
    }
}
