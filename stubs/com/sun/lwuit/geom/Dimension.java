// Stand-in for the LWUIT toolkit's Dimension: a mutable width/height pair.
package com.sun.lwuit.geom;

public class Dimension {
    private int width;
    private int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Unlike LWUIT's Dimension, this stub has no setHeight.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public String toString() {
        return "Dimension[" + width + "x" + height + "]";
    }
}
