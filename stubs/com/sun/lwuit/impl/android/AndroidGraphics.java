// Stand-in for the LWUIT toolkit's Android graphics port: draws on an android.graphics.Canvas (the
// AndroidView back buffer) with an android.graphics.Paint. Coordinates are absolute buffer pixels.
package com.sun.lwuit.impl.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

public class AndroidGraphics {
    private final AndroidImplementation impl;
    private Canvas canvas;
    private int baseSave;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = 0;
    private int alpha = 255;

    public AndroidGraphics(AndroidImplementation impl, Canvas canvas) {
        this.impl = impl;
        setCanvas(canvas);
    }

    public synchronized void setCanvas(Canvas canvas) {
        this.canvas = canvas;
        if (canvas != null) {
            baseSave = canvas.save();
        }
    }

    public synchronized Canvas getCanvas() {
        return canvas;
    }

    public synchronized void setColor(int rgb) {
        color = rgb & 0xffffff;
        applyColor();
    }

    public synchronized void setAlpha(int a) {
        alpha = Math.max(0, Math.min(255, a));
        applyColor();
    }

    private void applyColor() {
        paint.setColor((alpha << 24) | color);
    }

    /** Restricts drawing to the given rectangle (replacing the previous clip). */
    public synchronized void setClip(int x, int y, int w, int h) {
        if (canvas == null) {
            return;
        }
        canvas.restoreToCount(baseSave);
        baseSave = canvas.save();
        canvas.clipRect(x, y, x + Math.max(0, w), y + Math.max(0, h));
    }

    public synchronized void fillRect(int x, int y, int w, int h) {
        if (canvas == null || w <= 0 || h <= 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    public synchronized void drawRect(int x, int y, int w, int h) {
        if (canvas == null) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0);
        canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, paint);
    }

    public synchronized void drawLine(int x1, int y1, int x2, int y2) {
        if (canvas == null) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0);
        canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
    }

    public synchronized void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH, boolean fill) {
        if (canvas == null) {
            return;
        }
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(0);
        canvas.drawRoundRect(new RectF(x, y, x + w, y + h), arcW / 2f, arcH / 2f, paint);
    }

    /** Draws text with its top-left corner at x, y; ascent is the font ascent in pixels. */
    public synchronized void drawString(String s, int x, int y, Typeface typeface, float size, int ascent) {
        if (canvas == null) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        canvas.drawText(s, x, y + ascent, paint);
    }

    public synchronized void drawBitmap(Bitmap b, int x, int y, int w, int h) {
        if (canvas == null) {
            return;
        }
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setAlpha(alpha);
        canvas.drawBitmap(b, null, new Rect(x, y, x + w, y + h), p);
    }
}
