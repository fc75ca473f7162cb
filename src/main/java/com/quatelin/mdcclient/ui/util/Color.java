/*
 * Opaque and transparent colors as packed 32-bit ARGB ints, with alpha in the top byte, then red,
 * green and blue. Every constant except TRANSPARENT has alpha 0xff, which makes it fully opaque.
 */
package com.quatelin.mdcclient.ui.util;

public class Color  {
    public static final int RED = 0xffFF0000;
    public static final int BLUE = 0xff0000FF;
    public static final int GREEN = 0xff00FF00;
    public static final int DARK_GREEN = 0xff008000;
    public static final int YELLOW = 0xffFFFF00;
    public static final int CYAN = 0xff00FFFF;
    public static final int MAGENTA = 0xffFF00FF;
    public static final int GRAY = 0xff888888;
    public static final int LTGRAY = 0xffCCCCCC;
    public static final int DKGRAY = 0xff444444;
    public static final int WHITE = 0xffFFFFFF;
    public static final int BLACK = 0xff000000;
    public static final int ORANGE = 0xffFFA500;
    public static final int LIGHTBLUE = 0xff9BCDFE;
    public static final int LIGHTGREEN = 0XFF99FF99;
    /**
     * Zero gives alpha 0 as well as black RGB, so this color draws nothing.
     */
    public static final int TRANSPARENT = 0;

    /**
     * ORing 0xff000000 onto a 24-bit decimal RGB value adds the opaque alpha byte that the decimal
     * lacks.
     */
    public static final int SNOT_YELLOW = 0xff000000 | 13421605;  // RGB 204, 204, 37

    public static final int HEAVY_SMOKE = 0xff000000 | 9079432;  // 138, 138, 136

    public static final int SCARLET = 0XFFC92438;

    public static final int OCEAN_TRENCH_BLUE = 0xff0508B5;

    public static final int PRINCESS_PINK = 0xffFAAACB;

    public static final int PUKE_GREEN = 0xff3fBA89;
}
