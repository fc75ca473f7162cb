// Stand-in for the LWUIT toolkit's TextArea: multi-line text wrapped to the width into row strings,
// editable by typed keys while focused (backspace and clear included), with input constraints.
package com.sun.lwuit;

import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Style;

import java.util.ArrayList;

public class TextArea extends Component {
    public static final int ANY = 0;
    public static final int NUMERIC = 2;
    public static final int PASSWORD = 0x10000;

    private static final int DEFAULT_MAX_SIZE = 124;

    private volatile String text = "";
    private int rows = 1;
    private int columns = 1;
    private int constraint = ANY;
    private int maxSize = DEFAULT_MAX_SIZE;
    private volatile boolean editable = true;
    private boolean growByContent = true;
    private boolean singleLineTextArea;
    private volatile ArrayList<String> rowStrings = new ArrayList<>();

    public TextArea() {
        this("", 1, 1, ANY);
    }

    public TextArea(String text) {
        this(text, 1, Math.max(1, text != null ? text.length() : 1), ANY);
    }

    public TextArea(String text, int maxSize) {
        this(text, 1, Math.max(1, text != null ? text.length() : 1), ANY);
        this.maxSize = maxSize;
    }

    public TextArea(int rows, int columns) {
        this("", rows, columns, ANY);
    }

    public TextArea(int rows, int columns, int constraint) {
        this("", rows, columns, constraint);
    }

    public TextArea(String text, int rows, int columns) {
        this(text, rows, columns, ANY);
    }

    public TextArea(String text, int rows, int columns, int constraint) {
        this.text = text != null ? text : "";
        this.rows = Math.max(1, rows);
        this.columns = Math.max(1, columns);
        this.constraint = constraint;
        this.maxSize = Math.max(DEFAULT_MAX_SIZE, this.text.length());
        setFocusable(true);
    }

    String defaultUIID() {
        return "TextArea";
    }

    public String getText() {
        return text;
    }

    public void setText(String t) {
        String old = text;
        text = t != null ? t : "";
        if (!old.equals(text)) {
            textChanged(DataChangedType.SET, -1);
        }
        repaint();
    }

    /** Kinds of change, told to textChanged. */
    static final class DataChangedType {
        static final int SET = 0;
        static final int ADDED = 1;
        static final int REMOVED = 2;
    }

    /** Hook for the text field's change listeners. */
    void textChanged(int type, int index) {
    }

    public void setColumns(int columns) {
        this.columns = Math.max(1, columns);
    }

    public void setRows(int rows) {
        this.rows = Math.max(1, rows);
    }

    /** ANY, NUMERIC, PASSWORD (may be or-ed) or one of the application's own codes. */
    public void setConstraint(int constraint) {
        this.constraint = constraint;
    }

    int getConstraintImpl() {
        return constraint;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    boolean isEditableImpl() {
        return editable;
    }

    public void setGrowByContent(boolean growByContent) {
        this.growByContent = growByContent;
    }

    public void setSingleLineTextArea(boolean singleLineTextArea) {
        this.singleLineTextArea = singleLineTextArea;
    }

    int getMaxSizeImpl() {
        return maxSize;
    }

    // ---- rows ------------------------------------------------------------------------------------

    /** Splits the text into the rows shown, using the current style. */
    protected void initRowString() {
        initRowString(getStyle());
    }

    /** Splits the text into rows that fit the width with the font of the given style. */
    protected void initRowString(Style style) {
        Font f = style.getFont();
        String shown = displayText();
        ArrayList<String> out = new ArrayList<>();
        int avail = getWidth() > 0
                ? getWidth() - style.getPadding(LEFT) - style.getPadding(RIGHT) - 2 * style.getBorder().getThickness()
                : columns * f.charWidth('W');
        avail = Math.max(avail, f.charWidth('W'));
        if (singleLineTextArea) {
            out.add(shown.replace('\n', ' '));
        } else {
            for (String para : shown.split("\n", -1)) {
                wrap(f, para, avail, out);
            }
        }
        rowStrings = out;
    }

    private static void wrap(Font f, String para, int avail, ArrayList<String> out) {
        if (para.length() == 0) {
            out.add("");
            return;
        }
        int start = 0;
        while (start < para.length()) {
            int end = para.length();
            if (f.stringWidth(para.substring(start, end)) <= avail) {
                out.add(para.substring(start, end));
                return;
            }
            // longest prefix that fits, cut at the last space when there is one
            int fit = start + 1;
            while (fit < end && f.stringWidth(para.substring(start, fit + 1)) <= avail) {
                fit++;
            }
            int space = para.lastIndexOf(' ', fit);
            int cut = space > start ? space : fit;
            out.add(para.substring(start, cut));
            start = cut;
            while (start < para.length() && para.charAt(start) == ' ') {
                start++;
            }
        }
    }

    private String displayText() {
        if ((constraint & PASSWORD) != 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                sb.append('*');
            }
            return sb.toString();
        }
        return text;
    }

    private int lineCount() {
        int n = rowStrings.size();
        return growByContent ? Math.max(rows, n) : rows;
    }

    @Override
    protected Dimension calcPreferredSize() {
        initRowString();
        Font f = getStyle().getFont();
        // one row: at least as wide as its text
        int w = Math.max(columns * f.charWidth('W'), rows == 1 ? f.stringWidth(displayText()) : 0);
        int h = lineCount() * f.getHeight();
        return new Dimension(w + getInsetLeft() + getInsetRight(), h + getInsetTop() + getInsetBottom());
    }

    @Override
    void paintContent(Graphics g, Style s) {
        initRowString();
        Font f = s.getFont();
        int cx = getX() + getInsetLeft();
        int cy = getY() + getInsetTop();
        int cw = getWidth() - getInsetLeft() - getInsetRight();
        int lineH = f.getHeight();
        ArrayList<String> lines = rowStrings;
        g.setColor(s.getFgColor());
        int y = cy;
        int lastX = cx;
        int lastY = cy;
        for (String line : lines) {
            int lw = f.stringWidth(line);
            int x = cx;
            if (s.getAlignment() == CENTER) {
                x = cx + (cw - lw) / 2;
            } else if (s.getAlignment() == RIGHT) {
                x = cx + cw - lw;
            }
            g.drawString(line, x, y);
            lastX = x + lw;
            lastY = y;
            y += lineH;
        }
        if (hasFocus() && editable && isEnabled()) {
            // caret after the text
            g.drawLine(lastX + 1, lastY, lastX + 1, lastY + lineH - 1);
        }
    }

    // ---- editing ---------------------------------------------------------------------------------

    /** Whether a typed character is accepted by the constraint. */
    boolean acceptsChar(char c) {
        // Only NUMERIC limits the characters typed here; LWUIT's other constraints, such as
        // PHONENUMBER or DECIMAL, are not checked in this stub.
        switch (constraint & 0xffff) {
            case NUMERIC:
                return Character.isDigit(c);
            default:
                return c >= ' ';
        }
    }

    /** Adds a character at the end of the text. */
    void insertChar(char c) {
        if (text.length() >= maxSize) {
            return;
        }
        String t = text + c;
        text = t;
        textChanged(DataChangedType.ADDED, t.length() - 1);
        repaint();
    }

    /** Removes the last character. */
    void deleteChar() {
        String t = text;
        if (t.length() == 0) {
            return;
        }
        text = t.substring(0, t.length() - 1);
        textChanged(DataChangedType.REMOVED, t.length() - 1);
        repaint();
    }

    void clearText() {
        setText("");
    }

    /** Types a character coming from a key: the text field's input modes apply here. */
    void typeChar(char c) {
        if (acceptsChar(c)) {
            insertChar(c);
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        if (!editable || !isEnabled()) {
            super.keyPressed(keyCode);
            return;
        }
        if (keyCode == Display.KEY_BACKSPACE) {
            deleteChar();
        } else if (keyCode == Display.KEY_CLEAR) {
            clearText();
        } else if (keyCode == '\b') {
            deleteChar();
        } else if (keyCode > 0 && keyCode != '\n' && keyCode != '\r' && keyCode != 27) {
            typeChar((char) keyCode);
        } else {
            super.keyPressed(keyCode);
        }
    }

    @Override
    void keyReleased(int keyCode) {
        boolean editKey = keyCode == Display.KEY_BACKSPACE || keyCode == Display.KEY_CLEAR
                || (keyCode > 0 && keyCode != '\n' && keyCode != '\r' && keyCode != 27);
        if (!editable || !isEnabled() || !editKey) {
            super.keyReleased(keyCode);
        }
    }

    @Override
    void pointerReleased(int ax, int ay) {
        if (editable && isEnabled() && containsPoint(ax, ay)) {
            Display.getInstance().showKeyboardFor(this);
        }
    }
}
