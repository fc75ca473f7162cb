// Stand-in for the LWUIT toolkit's Component: bounds, preferred size, styles per state, focus,
// painting of background/border/content through Graphics, and the default pointer and key handling.
package com.sun.lwuit;

import com.sun.lwuit.events.FocusListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;

import java.util.Vector;

public class Component {
    public static final int TOP = 0;
    public static final int LEFT = 1;
    public static final int BOTTOM = 2;
    public static final int RIGHT = 3;
    public static final int CENTER = 4;

    // the UIIDs whose focused state has a highlighted background
    private static final java.util.Set<String> HIGHLIGHTED_WHEN_FOCUSED = new java.util.HashSet<>(java.util.Arrays.asList(
            "Button", "CheckBox", "RadioButton", "Tab", "TextArea", "TextField", "ComboBox", "ListRenderer"));

    private int x;
    private int y;
    private int width;
    private int height;
    private int preferredW = -1;
    private int preferredH = -1;
    Container parent;

    private volatile boolean visible = true;
    private volatile boolean enabled = true;
    private boolean focusable;
    private volatile boolean focused;
    private boolean cellRenderer;
    private boolean handlesInput;
    private String uiid;
    private String name;

    private Style unselectedStyle;
    private Style selectedStyle;
    private Style pressedStyle;
    private Style disabledStyle;

    private final Vector<FocusListener> focusListeners = new Vector<>();

    int scrollX;
    int scrollY;
    private boolean scrollableX;
    private boolean scrollableY;

    public Component() {
    }

    /** The UIID used when none was set; each component type names its own. */
    String defaultUIID() {
        return "Component";
    }

    String getUIIDImpl() {
        return uiid != null ? uiid : defaultUIID();
    }

    public void setUIID(String id) {
        this.uiid = id;
        synchronized (this) {
            unselectedStyle = null;
            selectedStyle = null;
            pressedStyle = null;
            disabledStyle = null;
        }
        repaint();
    }

    public void setName(String name) {
        this.name = name;
    }

    // ---- geometry ----------------------------------------------------------------------------

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getAbsoluteX() {
        Container p = parent;
        return p == null ? x : p.getAbsoluteX() + p.getInsetLeft() + x - p.scrollX;
    }

    public int getAbsoluteY() {
        Container p = parent;
        return p == null ? y : p.getAbsoluteY() + p.getInsetTop() + y - p.scrollY;
    }

    /** True when the absolute point lies inside this component. */
    boolean containsPoint(int ax, int ay) {
        int cx = getAbsoluteX();
        int cy = getAbsoluteY();
        return ax >= cx && ay >= cy && ax < cx + width && ay < cy + height;
    }

    int getInsetLeft() {
        Style s = getStyle();
        return s.getPadding(LEFT) + s.getBorder().getThickness();
    }

    int getInsetRight() {
        Style s = getStyle();
        return s.getPadding(RIGHT) + s.getBorder().getThickness();
    }

    int getInsetTop() {
        Style s = getStyle();
        return s.getPadding(TOP) + s.getBorder().getThickness();
    }

    int getInsetBottom() {
        Style s = getStyle();
        return s.getPadding(BOTTOM) + s.getBorder().getThickness();
    }

    // ---- preferred size ----------------------------------------------------------------------

    /** The size the component needs for its content, padding and border. */
    protected Dimension calcPreferredSize() {
        return new Dimension(getInsetLeft() + getInsetRight(), getInsetTop() + getInsetBottom());
    }

    public int getPreferredW() {
        return preferredW >= 0 ? preferredW : calcPreferredSize().getWidth();
    }

    public int getPreferredH() {
        return preferredH >= 0 ? preferredH : calcPreferredSize().getHeight();
    }

    public void setPreferredW(int w) {
        preferredW = w;
    }

    public void setPreferredH(int h) {
        preferredH = h;
    }

    public Dimension getPreferredSize() {
        if (preferredW >= 0 && preferredH >= 0) {
            return new Dimension(preferredW, preferredH);
        }
        Dimension d = calcPreferredSize();
        return new Dimension(preferredW >= 0 ? preferredW : d.getWidth(), preferredH >= 0 ? preferredH : d.getHeight());
    }

    public void setPreferredSize(Dimension d) {
        preferredW = d.getWidth();
        preferredH = d.getHeight();
    }

    /** The size of the whole content, which may be larger than the component when it scrolls. */
    public Dimension getScrollDimension() {
        return getPreferredSize();
    }

    // ---- styles ------------------------------------------------------------------------------

    private Style newStyle() {
        return UIManager.getInstance().getComponentStyle(getUIIDImpl());
    }

    public synchronized Style getUnselectedStyle() {
        if (unselectedStyle == null) {
            unselectedStyle = newStyle();
        }
        return unselectedStyle;
    }

    public synchronized Style getSelectedStyle() {
        if (selectedStyle == null) {
            selectedStyle = newStyle();
            if (HIGHLIGHTED_WHEN_FOCUSED.contains(getUIIDImpl())) {
                // focus is shown by a highlighted background
                selectedStyle.setBgTransparency(255);
                selectedStyle.setBgColor(0x9cc4ff);
            }
        }
        return selectedStyle;
    }

    public synchronized Style getPressedStyle() {
        if (pressedStyle == null) {
            pressedStyle = newStyle();
            pressedStyle.setBgTransparency(255);
            pressedStyle.setBgColor(0x5080c0);
            pressedStyle.setFgColor(0xffffff);
        }
        return pressedStyle;
    }

    public synchronized Style getDisabledStyle() {
        if (disabledStyle == null) {
            disabledStyle = newStyle();
            disabledStyle.setFgColor(0x808080);
        }
        return disabledStyle;
    }

    public synchronized void setUnselectedStyle(Style style) {
        unselectedStyle = style;
    }

    public synchronized void setSelectedStyle(Style style) {
        selectedStyle = style;
    }

    public synchronized void setPressedStyle(Style style) {
        pressedStyle = style;
    }

    /** True while the component shows its pressed state. */
    boolean isPressedState() {
        return false;
    }

    /** The style of the current state: disabled, pressed, focused or plain. */
    public Style getStyle() {
        if (!enabled) {
            return getDisabledStyle();
        }
        if (isPressedState()) {
            return getPressedStyle();
        }
        if (focused) {
            return getSelectedStyle();
        }
        return getUnselectedStyle();
    }

    /** Applies the installed theme's entries for this component's UIID again and repaints. */
    public void refreshTheme() {
        String id = getUIIDImpl();
        synchronized (this) {
            Style[] styles = {unselectedStyle, selectedStyle, pressedStyle, disabledStyle};
            for (Style s : styles) {
                if (s != null) {
                    UIManager.getInstance().applyTheme(s, id);
                }
            }
        }
        repaint();
    }

    // ---- state -------------------------------------------------------------------------------

    public Container getParent() {
        return parent;
    }

    /** The Form (or Dialog) this component is placed in, or null when it is not in one. */
    public Form getComponentForm() {
        Component p = parent;
        while (p != null && !(p instanceof Form)) {
            p = p.parent;
        }
        return (Form) p;
    }

    public void removeFromParent() {
        Container p = parent;
        if (p != null) {
            p.removeComponent(this);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        repaint();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        repaint();
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    boolean isFocusableImpl() {
        return focusable;
    }

    public boolean hasFocus() {
        return focused;
    }

    /** Sets the focus flag only; requestFocus moves the form's focus. */
    public void setFocus(boolean focus) {
        this.focused = focus;
    }

    /** Makes this the focused component of its form. */
    public void requestFocus() {
        Form f = getComponentForm();
        if (f != null) {
            f.setFocused(this);
        } else {
            setFocus(true);
        }
    }

    public void addFocusListener(FocusListener l) {
        if (!focusListeners.contains(l)) {
            focusListeners.addElement(l);
        }
    }

    void fireFocus(boolean gained) {
        Object[] ls = focusListeners.toArray();
        for (Object o : ls) {
            if (gained) {
                ((FocusListener) o).focusGained(this);
            } else {
                ((FocusListener) o).focusLost(this);
            }
        }
    }

    /** Marks a component returned by a list cell renderer. */
    public void setCellRenderer(boolean cellRenderer) {
        this.cellRenderer = cellRenderer;
        if (cellRenderer) {
            focusable = false;
        }
    }

    boolean isCellRenderer() {
        return cellRenderer;
    }

    /** Set when the component consumes navigation keys itself. */
    public void setHandlesInput(boolean handlesInput) {
        this.handlesInput = handlesInput;
    }

    boolean isHandlesInput() {
        return handlesInput;
    }

    void setScrollableXImpl(boolean b) {
        scrollableX = b;
    }

    void setScrollableYImpl(boolean b) {
        scrollableY = b;
    }

    boolean isScrollableXImpl() {
        return scrollableX;
    }

    boolean isScrollableYImpl() {
        return scrollableY;
    }

    // ---- painting ----------------------------------------------------------------------------

    /** Asks the event thread to repaint the screen. Safe from any thread. */
    public void repaint() {
        Display.getInstance().requestRepaint();
    }

    /** Paints the whole component (background, content, border) at its position in g's coordinates. */
    public void paintComponent(Graphics g) {
        if (!visible || width <= 0 || height <= 0) {
            return;
        }
        int[] oldClip = g.clipRect(x, y, width, height);
        try {
            if (!g.isClipEmpty()) {
                Style s = getStyle();
                paintBackground(g, s);
                g.setFont(s.getFont());
                g.setColor(s.getFgColor());
                paintContent(g, s);
                s.getBorder().paint(g, x, y, width, height, s.getFgColor());
            }
        } finally {
            g.restoreClip(oldClip);
        }
    }

    void paintBackground(Graphics g, Style s) {
        int alpha = g.getAlpha();
        if (s.getBgTransparency() > 0) {
            g.setColor(s.getBgColor());
            g.setAlpha(s.getBgTransparency() * alpha / 255);
            g.fillRect(x, y, width, height);
            g.setAlpha(alpha);
        }
        if (s.getBgImage() != null) {
            g.drawImage(s.getBgImage(), x, y, width, height);
        }
    }

    /** Called after the layout has given the component its bounds. */
    void laidOut() {
    }

    /** Paints what lies inside the background; the plain component has nothing more. */
    void paintContent(Graphics g, Style s) {
    }

    // ---- input -------------------------------------------------------------------------------

    /** Whether a tap on this component is handled by it (the press goes to the deepest such component). */
    boolean acceptsPointer() {
        return focusable && enabled;
    }

    void pointerPressed(int ax, int ay) {
    }

    void pointerReleased(int ax, int ay) {
    }

    /** Returns true when the component used the drag (so containers do not scroll). */
    boolean pointerDragged(int ax, int ay, int dx, int dy) {
        return false;
    }

    /** The default does not use the key, so it goes on to the containers above. */
    public void keyPressed(int keyCode) {
        Display.getInstance().markKeyUnhandled();
    }

    void keyReleased(int keyCode) {
        Display.getInstance().markKeyUnhandled();
    }

    public String toString() {
        return getClass().getName() + "[" + x + "," + y + "," + width + "x" + height + "]";
    }
}
