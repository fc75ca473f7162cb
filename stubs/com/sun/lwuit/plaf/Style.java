// Stand-in for the LWUIT toolkit's Style: colours, transparency, font, alignment, margins, padding,
// border and background image of one component state.
package com.sun.lwuit.plaf;

import com.sun.lwuit.Component;
import com.sun.lwuit.Font;
import com.sun.lwuit.Image;

public class Style {
    private int fgColor = 0x000000;
    private int bgColor = 0xffffff;
    private int bgTransparency = 0;
    private Font font;
    private int alignment = Component.LEFT;
    // indexed by Component.TOP, LEFT, BOTTOM, RIGHT
    private final int[] padding = {2, 2, 2, 2};
    private final int[] margin = {1, 1, 1, 1};
    private Border border = Border.createEmpty();
    private Image bgImage;
    private boolean strikeThru;

    public Style() {
    }

    /** A copy of another style. */
    public Style(Style other) {
        fgColor = other.fgColor;
        bgColor = other.bgColor;
        bgTransparency = other.bgTransparency;
        font = other.font;
        alignment = other.alignment;
        System.arraycopy(other.padding, 0, padding, 0, 4);
        System.arraycopy(other.margin, 0, margin, 0, 4);
        border = other.border;
        bgImage = other.bgImage;
        strikeThru = other.strikeThru;
    }

    public int getFgColor() {
        return fgColor;
    }

    public void setFgColor(int fgColor) {
        this.fgColor = fgColor & 0xffffff;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor & 0xffffff;
    }

    public int getBgTransparency() {
        return bgTransparency;
    }

    public void setBgTransparency(int transparency) {
        // Values out of range are clamped to 0..255 in this stub, unlike LWUIT, which throws
        // IllegalArgumentException for a transparency outside that range.
        this.bgTransparency = Math.max(0, Math.min(255, transparency));
    }

    /** The override flag protects a value from a theme refresh; without a loaded theme nothing overwrites it. */
    public void setBgTransparency(int transparency, boolean override) {
        setBgTransparency(transparency);
    }

    public Font getFont() {
        return font != null ? font : Font.getDefaultFont();
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setFont(Font font, boolean override) {
        setFont(font);
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setAlignment(int alignment, boolean override) {
        setAlignment(alignment);
    }

    public Border getBorder() {
        return border;
    }

    public void setBorder(Border border) {
        this.border = border != null ? border : Border.createEmpty();
    }

    public void setBorder(Border border, boolean override) {
        setBorder(border);
    }

    public Image getBgImage() {
        return bgImage;
    }

    public void setBgImage(Image bgImage) {
        this.bgImage = bgImage;
    }

    public boolean isStrikeThru() {
        return strikeThru;
    }

    public void setStrikeThru(boolean strikeThru) {
        this.strikeThru = strikeThru;
    }

    public void setPadding(int top, int bottom, int left, int right) {
        padding[Component.TOP] = top;
        padding[Component.BOTTOM] = bottom;
        padding[Component.LEFT] = left;
        padding[Component.RIGHT] = right;
    }

    public int getPadding(int side) {
        return padding[side];
    }

    public void setMargin(int top, int bottom, int left, int right) {
        margin[Component.TOP] = top;
        margin[Component.BOTTOM] = bottom;
        margin[Component.LEFT] = left;
        margin[Component.RIGHT] = right;
    }

    /** Sets the margin on one side (Component.TOP, LEFT, BOTTOM or RIGHT). */
    public void setMargin(int side, int gap) {
        margin[side] = gap;
    }

    public int getMargin(int side) {
        return margin[side];
    }
}
