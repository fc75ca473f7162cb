// Stand-in for the LWUIT toolkit's Label: one line of text and/or an icon, aligned by its style, cut
// with "..." when it does not fit.
package com.sun.lwuit;

import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Style;

public class Label extends Component {
    private volatile String text = "";
    private volatile Image icon;
    private int gap = 2;
    private boolean endsWith3Points = true;
    private boolean tickerEnabled = true;

    public Label() {
        this("");
    }

    public Label(String text) {
        this.text = text != null ? text : "";
    }

    public Label(Image icon) {
        this("");
        this.icon = icon;
    }

    String defaultUIID() {
        return "Label";
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
        repaint();
    }

    Image getIconImpl() {
        return icon;
    }

    public void setIcon(Image icon) {
        this.icon = icon;
        repaint();
    }

    /** Space between the icon and the text. */
    public void setGap(int gap) {
        this.gap = gap;
    }

    public void setEndsWith3Points(boolean endsWith3Points) {
        this.endsWith3Points = endsWith3Points;
    }

    /** Long text may scroll when focused; kept as a flag. */
    public void setTickerEnabled(boolean tickerEnabled) {
        // The flag is only stored and no ticker ever runs in this stub, unlike LWUIT, where a
        // focused label whose text does not fit can scroll that text.
        this.tickerEnabled = tickerEnabled;
    }

    /** Width of a check mark or radio dot drawn before the text (none for plain labels). */
    int markerSize(Style s) {
        return 0;
    }

    void paintMarker(Graphics g, Style s, int x, int y, int size) {
    }

    @Override
    protected Dimension calcPreferredSize() {
        Style s = getStyle();
        Font f = s.getFont();
        int w = 0;
        int h = 0;
        int marker = markerSize(s);
        if (marker > 0) {
            w += marker + gap;
            h = marker;
        }
        if (icon != null) {
            w += icon.getWidth();
            h = Math.max(h, icon.getHeight());
        }
        if (text.length() > 0) {
            if (icon != null) {
                w += gap;
            }
            w += f.stringWidth(text);
            h = Math.max(h, f.getHeight());
        }
        if (h == 0) {
            h = f.getHeight();
        }
        return new Dimension(w + getInsetLeft() + getInsetRight(), h + getInsetTop() + getInsetBottom());
    }

    @Override
    void paintContent(Graphics g, Style s) {
        Font f = s.getFont();
        int cx = getX() + getInsetLeft();
        int cy = getY() + getInsetTop();
        int cw = getWidth() - getInsetLeft() - getInsetRight();
        int ch = getHeight() - getInsetTop() - getInsetBottom();
        int marker = markerSize(s);
        if (marker > 0) {
            paintMarker(g, s, cx, cy + (ch - marker) / 2, marker);
            cx += marker + gap;
            cw -= marker + gap;
        }
        String t = text;
        int iconW = icon != null ? icon.getWidth() : 0;
        int avail = cw - iconW - (icon != null && t.length() > 0 ? gap : 0);
        if (t.length() > 0 && f.stringWidth(t) > avail && endsWith3Points) {
            t = cut(f, t, avail);
        }
        int contentW = iconW + (t.length() > 0 ? f.stringWidth(t) + (icon != null ? gap : 0) : 0);
        int x = cx;
        int align = s.getAlignment();
        if (align == CENTER) {
            x = cx + (cw - contentW) / 2;
        } else if (align == RIGHT) {
            x = cx + cw - contentW;
        }
        // The icon always sits left of the text here, whereas LWUIT's Label can place the text on
        // any side of the icon through setTextPosition.
        if (icon != null) {
            g.drawImage(icon, x, cy + (ch - icon.getHeight()) / 2);
            x += iconW + gap;
        }
        if (t.length() > 0) {
            int ty = cy + (ch - f.getHeight()) / 2;
            g.setColor(s.getFgColor());
            g.drawString(t, x, ty);
            if (s.isStrikeThru()) {
                int my = ty + f.getHeight() / 2;
                g.drawLine(x, my, x + f.stringWidth(t), my);
            }
        }
    }

    static String cut(Font f, String t, int avail) {
        String dots = "...";
        int len = t.length();
        while (len > 0 && f.stringWidth(t.substring(0, len) + dots) > avail) {
            len--;
        }
        return t.substring(0, len) + dots;
    }

    public String toString() {
        return super.toString() + "[" + text + "]";
    }
}
