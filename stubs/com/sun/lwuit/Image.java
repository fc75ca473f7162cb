// Stand-in for the LWUIT toolkit's Image: an Android Bitmap loaded from the classpath or scaled.
package com.sun.lwuit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class Image {
    private final Bitmap bitmap;

    Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Loads a PNG/JPEG from a classpath path such as "/dot_red.png". */
    public static Image createImage(String path) throws IOException {
        InputStream in = Image.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("image not found: " + path);
        }
        try {
            Bitmap b = BitmapFactory.decodeStream(in);
            if (b == null) {
                throw new IOException("image could not be decoded: " + path);
            }
            return new Image(b);
        } finally {
            in.close();
        }
    }

    /** A copy scaled to the given height, keeping the aspect ratio. */
    public Image scaledHeight(int height) {
        int w = Math.max(1, bitmap.getWidth() * height / Math.max(1, bitmap.getHeight()));
        return new Image(Bitmap.createScaledBitmap(bitmap, w, Math.max(1, height), true));
    }

    int getWidth() {
        return bitmap.getWidth();
    }

    int getHeight() {
        return bitmap.getHeight();
    }

    Bitmap getBitmap() {
        return bitmap;
    }
}
