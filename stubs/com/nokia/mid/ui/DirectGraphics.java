// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game calls,
// built on MIDP 2.0.
package com.nokia.mid.ui;

/** Drawing with alpha on top of a MIDP Graphics; colours and pixels are ARGB. */
public interface DirectGraphics {

    int TYPE_INT_8888_ARGB = 8888;

    /** Fills the polygon of nPoints corners with an ARGB colour, blending by its alpha. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    /** Draws ARGB pixels (format 8888); with transparency the alpha of each pixel is used. */
    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);
}
