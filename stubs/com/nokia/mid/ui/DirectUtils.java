package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia UI's DirectUtils, which no package registry serves: hands out a
 * DirectGraphics that draws through the MIDP Graphics it wraps.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            // Unlike Nokia's drawPixels, this ignores manipulation and format: pixels are always
            // read as 4444 ARGB and drawn unturned.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                                   int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col] & 0xffff;
                        int a = transparency ? (p >> 12) & 15 : 15;
                        argb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16
                                | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                    }
                }
                g.drawRGB(argb, 0, width, x, y, width, height, transparency);
            }
        };
    }

    /**
     * A manipulation rotates counter-clockwise first, then flips; as a MIDP transform that is a
     * clockwise rotation, mirrored or not.
     */
    static int toTransform(int manipulation) {
        boolean flipH = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        int turn = (flipV ? 180 : 0) - (manipulation & 511) % 360;
        boolean mirror = flipH != flipV;
        if (mirror) {
            turn = -turn;
        }
        turn = ((turn % 360) + 360) % 360;
        int[] plain = {0, 5, 3, 6};
        int[] mirrored = {2, 7, 1, 4};
        return (mirror ? mirrored : plain)[turn / 90];
    }
}
