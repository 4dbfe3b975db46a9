package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: pixel access on a Graphics for
 * the 16-bit 4444 ARGB format, with the flip (0x2000 horizontal, 0x4000 vertical) and counter-clockwise
 * rotation (90, 180, 270) manipulations. Pixels are drawn through an RGB image, since the emulator's
 * drawRGB ignores alpha, clip and translation.
 */
public class DirectGraphics {
    private final Graphics graphics;

    public DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int rotation = manipulation & ~0x6000;
        boolean turned = rotation == 90 || rotation == 270;
        int outWidth = turned ? height : width;
        int outHeight = turned ? width : height;
        int[] argb = new int[outWidth * outHeight];
        for (int oy = 0; oy < outHeight; oy++) {
            for (int ox = 0; ox < outWidth; ox++) {
                // the source pixel that lands on (ox, oy): rotation undone first, then the flips
                int sx = ox;
                int sy = oy;
                if (rotation == 90) {
                    sx = width - 1 - oy;
                    sy = ox;
                } else if (rotation == 180) {
                    sx = width - 1 - ox;
                    sy = height - 1 - oy;
                } else if (rotation == 270) {
                    sx = oy;
                    sy = height - 1 - ox;
                }
                if ((manipulation & 0x2000) != 0) {
                    sx = width - 1 - sx;
                }
                if ((manipulation & 0x4000) != 0) {
                    sy = height - 1 - sy;
                }
                int p = pixels[offset + sy * scanlength + sx];
                int alpha = transparency ? (p >> 12 & 15) * 17 : 255;
                argb[oy * outWidth + ox] = alpha << 24 | (p >> 8 & 15) * 17 << 16 | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
            }
        }
        graphics.drawImage(Image.createRGBImage(argb, outWidth, outHeight, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        Image image;
        try {
            // the emulator's Graphics names its Image in getImage(), a type the game cannot name
            image = (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((c >>> 28) << 12 | (c >> 20 & 15) << 8 | (c >> 12 & 15) << 4 | (c >> 4 & 15));
            }
        }
    }
}
