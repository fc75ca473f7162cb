// Stand-in for the LWUIT toolkit's Graphics: translated, clipped drawing that hands on to the Android
// graphics port.
package com.sun.lwuit;

import com.sun.lwuit.impl.android.AndroidGraphics;

public class Graphics {
    private final AndroidGraphics port;
    private int tx;
    private int ty;
    private int color;
    private int alpha = 255;
    private Font font;
    // clip in absolute coordinates
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;

    Graphics(AndroidGraphics port, int width, int height) {
        this.port = port;
        clipW = width;
        clipH = height;
        port.setClip(0, 0, width, height);
        port.setColor(0);
        port.setAlpha(255);
    }

    public void translate(int x, int y) {
        tx += x;
        ty += y;
    }

    int getTranslateX() {
        return tx;
    }

    int getTranslateY() {
        return ty;
    }

    public void setColor(int rgb) {
        color = rgb & 0xffffff;
        port.setColor(color);
    }

    public int getColor() {
        return color;
    }

    public void setAlpha(int a) {
        alpha = a;
        port.setAlpha(a);
    }

    int getAlpha() {
        return alpha;
    }

    void setFont(Font f) {
        font = f;
    }

    Font getFont() {
        return font != null ? font : Font.getDefaultFont();
    }

    public void fillRect(int x, int y, int w, int h) {
        port.fillRect(x + tx, y + ty, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        port.drawRect(x + tx, y + ty, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        port.drawLine(x1 + tx, y1 + ty, x2 + tx, y2 + ty);
    }

    public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        port.drawRoundRect(x + tx, y + ty, w, h, arcW, arcH, false);
    }

    void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        port.drawRoundRect(x + tx, y + ty, w, h, arcW, arcH, true);
    }

    void drawString(String s, int x, int y) {
        Font f = getFont();
        port.drawString(s, x + tx, y + ty, f.getTypeface(), f.getPixelSize(), f.getAscent());
    }

    public void drawImage(Image img, int x, int y) {
        if (img != null) {
            port.drawBitmap(img.getBitmap(), x + tx, y + ty, img.getWidth(), img.getHeight());
        }
    }

    void drawImage(Image img, int x, int y, int w, int h) {
        if (img != null) {
            port.drawBitmap(img.getBitmap(), x + tx, y + ty, w, h);
        }
    }

    /** Intersects the clip with the rectangle given in translated coordinates and returns the old clip. */
    int[] clipRect(int x, int y, int w, int h) {
        // Handing back the previous clip is this stub's own scheme; in LWUIT, clipRect is public
        // and returns nothing, and callers read and reset the clip through getClipX, getClipY,
        // getClipWidth, getClipHeight and setClip.
        int[] old = {clipX, clipY, clipW, clipH};
        int ax = Math.max(clipX, x + tx);
        int ay = Math.max(clipY, y + ty);
        int ax2 = Math.min(clipX + clipW, x + tx + w);
        int ay2 = Math.min(clipY + clipH, y + ty + h);
        clipX = ax;
        clipY = ay;
        clipW = Math.max(0, ax2 - ax);
        clipH = Math.max(0, ay2 - ay);
        port.setClip(clipX, clipY, clipW, clipH);
        return old;
    }

    void restoreClip(int[] old) {
        clipX = old[0];
        clipY = old[1];
        clipW = old[2];
        clipH = old[3];
        port.setClip(clipX, clipY, clipW, clipH);
    }

    boolean isClipEmpty() {
        return clipW <= 0 || clipH <= 0;
    }
}
