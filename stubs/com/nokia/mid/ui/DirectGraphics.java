/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), the phone's own device library, which no
 * package registry serves. Only what the game calls, done through MIDP 2.0's Graphics:
 * drawImage with a manipulation (rotations of 90, 180 or 270 degrees counter-clockwise, then a
 * horizontal flip 8192 and/or a vertical flip 16384) through Graphics.drawRegion, and polygons in
 * an ARGB colour, filled row by row through drawRGB so that the alpha byte blends.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    /** MIDP transforms by clockwise quarter turns, without and with a mirror first. */
    private static final int[] TURNS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRROR_TURNS = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & FLIP_VERTICAL) != 0;
        int ccw = manipulation & 511;
        // A flip after a turn equals a mirror before the opposite turn; a vertical flip is a
        // horizontal one turned by 180, and both flips together are a turn of 180.
        int cw = h && v ? 180 - ccw : h ? ccw : v ? ccw + 180 : -ccw;
        cw = (cw % 360 + 360) % 360 / 90;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), h != v ? MIRROR_TURNS[cw] : TURNS[cw], x, y, anchor);
    }

    public void drawPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        g.setColor(argb & 0xFFFFFF);
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            g.drawLine(xs[xOffset + i], ys[yOffset + i], xs[xOffset + j], ys[yOffset + j]);
        }
    }

    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            top = Math.min(top, ys[yOffset + i]);
            bottom = Math.max(bottom, ys[yOffset + i]);
        }
        top = Math.max(top, g.getClipY());
        bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
        int[] row = new int[0];
        for (int y = top; y < bottom; y++) {
            // The span of this row between the leftmost and rightmost edge crossings at its centre.
            int left = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                int x1 = xs[xOffset + i], y1 = ys[yOffset + i], x2 = xs[xOffset + j], y2 = ys[yOffset + j];
                if (y1 != y2 && (y1 <= y) != (y2 <= y)) {
                    int x = x1 + (int) ((long) (x2 - x1) * (2 * y + 1 - 2 * y1) / (2 * (y2 - y1)));
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
            left = Math.max(left, g.getClipX());
            right = Math.min(right, g.getClipX() + g.getClipWidth());
            if (left < right) {
                if (row.length < right - left) {
                    row = new int[right - left];
                    for (int k = 0; k < row.length; k++) {
                        row[k] = argb;
                    }
                }
                g.drawRGB(row, 0, row.length, left, y, right - left, 1, true);
            }
        }
    }
}
