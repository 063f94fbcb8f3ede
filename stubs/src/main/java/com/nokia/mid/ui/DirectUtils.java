/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves: hands out
 * a DirectGraphics that draws through the given Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
                g.setColor(argb & 0xFFFFFF);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
            }

            public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
                g.setColor(argb & 0xFFFFFF);
                // A convex or star-shaped polygon filled as a fan of triangles from its first point.
                for (int i = 1; i + 1 < n; i++) {
                    g.fillTriangle(xs[xOffset], ys[yOffset], xs[xOffset + i], ys[yOffset + i],
                            xs[xOffset + i + 1], ys[yOffset + i + 1]);
                }
            }
        };
    }
}
