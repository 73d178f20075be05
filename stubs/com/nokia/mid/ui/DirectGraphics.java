/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: the pixel
 * and triangle calls the game makes, drawn with MIDP's Graphics.drawRGB and fillTriangle.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_180 = 180;

    /**
     * The phone's screen, the only surface the game draws pixels on. The host's drawRGB writes
     * straight into it, with neither the translation nor the clip, so this applies both itself.
     */
    private static final int SCREEN_W = 96, SCREEN_H = 65;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws width x height pixels in ARGB 4444 (the only format the game uses) at (x, y), mirrored
     * by the manipulation; only the part inside the clip is converted, and with transparency a
     * pixel of alpha 0 is not drawn.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        // Only an exact single manipulation, always read as ARGB 4444; Nokia's also takes flips
        // combined with rotations, 90 and 270, and other formats.
        boolean flipX = manipulation == FLIP_HORIZONTAL || manipulation == ROTATE_180;
        boolean flipY = manipulation == FLIP_VERTICAL || manipulation == ROTATE_180;
        int x0 = Math.max(Math.max(x, g.getClipX()), -g.getTranslateX());
        int y0 = Math.max(Math.max(y, g.getClipY()), -g.getTranslateY());
        int x1 = Math.min(Math.min(x + width, g.getClipX() + g.getClipWidth()), SCREEN_W - g.getTranslateX());
        int y1 = Math.min(Math.min(y + height, g.getClipY() + g.getClipHeight()), SCREEN_H - g.getTranslateY());
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        // The host's drawRGB copies alpha instead of blending, so with transparency each row is
        // drawn as its runs of visible pixels; a fully transparent pixel leaves the screen as it was.
        int[] row = new int[x1 - x0];
        for (int dy = y0; dy < y1; dy++) {
            int sy = flipY ? height - 1 - (dy - y) : dy - y;
            int run = 0;
            for (int dx = x0; dx <= x1; dx++) {
                int a = 0;
                if (dx < x1) {
                    int sx = flipX ? width - 1 - (dx - x) : dx - x;
                    int p = pixels[offset + sy * scanlength + sx];
                    a = transparency ? (p >> 12) & 0xF : 0xF;
                    row[dx - x0] = 0xFF000000 | ((p >> 8) & 0xF) * 0x110000 | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
                }
                if (a != 0) {
                    run++;
                } else if (run > 0) {
                    g.drawRGB(row, dx - run - x0, run, dx - run + g.getTranslateX(), dy + g.getTranslateY(), run, 1, false);
                    run = 0;
                }
            }
        }
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        g.setColor(argbColor & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        g.setColor(argbColor & 0xFFFFFF);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
    }
}
