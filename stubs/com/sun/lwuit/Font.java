// Stand-in for the LWUIT toolkit's Font: a system typeface at a pixel size, measured with an Android Paint.
package com.sun.lwuit;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {
    public static final int FACE_SYSTEM = 0;
    public static final int FACE_PROPORTIONAL = 64;
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_BOLD = 1;
    public static final int SIZE_MEDIUM = 0;
    public static final int SIZE_SMALL = 8;
    public static final int SIZE_LARGE = 16;

    private static Font defaultFont;

    private final Typeface typeface;
    private final float pixelSize;
    private final Paint paint;

    private Font(int face, int style, float pixelSize) {
        Typeface family = face == FACE_PROPORTIONAL ? Typeface.SANS_SERIF : Typeface.DEFAULT;
        this.typeface = Typeface.create(family, (style & STYLE_BOLD) != 0 ? Typeface.BOLD : Typeface.NORMAL);
        this.pixelSize = pixelSize;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(pixelSize);
    }

    private static float density() {
        return android.content.res.Resources.getSystem().getDisplayMetrics().density;
    }

    private static float sizeFor(int size) {
        switch (size) {
            case SIZE_SMALL:
                return 14 * density();
            case SIZE_LARGE:
                return 24 * density();
            default:
                return 18 * density();
        }
    }

    public static synchronized Font getDefaultFont() {
        if (defaultFont == null) {
            defaultFont = new Font(FACE_SYSTEM, STYLE_PLAIN, sizeFor(SIZE_MEDIUM));
        }
        return defaultFont;
    }

    /** A system font of the size class SIZE_SMALL, SIZE_MEDIUM or SIZE_LARGE, scaled to the screen density. */
    public static Font createSystemFontScaled(int face, int style, int size) {
        return new Font(face, style, sizeFor(size));
    }

    /**
     * A system font of the given size: below 1 a fraction of the display's height (0.15f for a big
     * clock), else density independent pixels; 0 or less gives the medium size.
     */
    public static Font createSystemFontSize(int face, int style, float size) {
        if (size > 0 && size < 1) {
            return new Font(face, style, size * Display.getInstance().getDisplayHeight());
        }
        return new Font(face, style, size > 0 ? size * density() : sizeFor(SIZE_MEDIUM));
    }

    public int charWidth(char c) {
        synchronized (paint) {
            return (int) Math.ceil(paint.measureText(String.valueOf(c)));
        }
    }

    int stringWidth(String s) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        synchronized (paint) {
            return (int) Math.ceil(paint.measureText(s));
        }
    }

    int getHeight() {
        synchronized (paint) {
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            return fm.descent - fm.ascent;
        }
    }

    int getAscent() {
        synchronized (paint) {
            return -paint.getFontMetricsInt().ascent;
        }
    }

    Typeface getTypeface() {
        return typeface;
    }

    float getPixelSize() {
        return pixelSize;
    }
}
