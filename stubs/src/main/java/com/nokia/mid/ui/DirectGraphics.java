/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves: the two
 * filled shapes the parts draw, in an ARGB colour.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb);

    void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb);
}
