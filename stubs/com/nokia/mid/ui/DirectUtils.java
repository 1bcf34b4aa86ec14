// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game calls,
// built on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                    int argbColor) {
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    minX = Math.min(minX, xPoints[xOffset + i]);
                    maxX = Math.max(maxX, xPoints[xOffset + i]);
                    minY = Math.min(minY, yPoints[yOffset + i]);
                    maxY = Math.max(maxY, yPoints[yOffset + i]);
                }
                int width = maxX - minX;
                int height = maxY - minY;
                if (width <= 0 || height <= 0) {
                    return;
                }
                int[] pixels = new int[width * height];
                // Even-odd rule, sampled at each pixel centre.
                for (int row = 0; row < height; row++) {
                    double py = minY + row + 0.5;
                    for (int col = 0; col < width; col++) {
                        double px = minX + col + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                            double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                            double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            pixels[row * width + col] = argbColor;
                        }
                    }
                }
                drawClipped(pixels, 0, width, minX, minY, width, height, true);
            }

            public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format) {
                // Any format but 8888 ARGB throws in this stub, while the Nokia API also accepts
                // other formats, such as 4444 ARGB.
                if (format != TYPE_INT_8888_ARGB) {
                    throw new IllegalArgumentException("format " + format);
                }
                // The manipulation argument is ignored here, so the flips and rotations that the
                // Nokia API applies are not done.
                drawClipped(pixels, offset, scanlength, x, y, width, height, transparency);
            }

            // The host's drawRGB does not clip, so the part outside the clip is cut here.
            private void drawClipped(int[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                    boolean alpha) {
                int left = Math.max(x, g.getClipX());
                int top = Math.max(y, g.getClipY());
                int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if (right <= left || bottom <= top) {
                    return;
                }
                g.drawRGB(pixels, offset + (top - y) * scanlength + (left - x), scanlength, left, top, right - left,
                        bottom - top, alpha);
            }
        };
    }
}
