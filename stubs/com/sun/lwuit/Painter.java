// Stand-in for the LWUIT toolkit's Painter: draws over an area (used for form glass panes).
package com.sun.lwuit;

import com.sun.lwuit.geom.Rectangle;

public interface Painter {
    void paint(Graphics g, Rectangle rect);
}
