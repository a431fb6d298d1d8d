/*
 * Shrinks the input to a fifth of its size, copies it into a mutable ARGB_8888 bitmap, and blurs
 * its pixel array in place. Each of the three passes blurs the rows into a second array, then the
 * columns back into the first, so the result always ends in pixels before it is written to the new
 * bitmap.
 */
package com.galvalor.tv.gp.mbl.components;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Makes a blurred background from a picture: a small scaled copy of the input is blurred with a
 * plain box blur (three passes, close to a Gaussian). The input bitmap is never changed.
 */
public class BlurBuilder {

    private static final float BITMAP_SCALE = 0.2f;
    private static final int BLUR_RADIUS = 4;
    private static final int BLUR_PASSES = 3;

    public Bitmap blur(Context context, Bitmap image) {
        // For example, 1920x1080 becomes 384x216; the lower bound of 1 keeps very small inputs
        // from getting a zero size.
        int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));

        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
        // createScaledBitmap may hand back the input itself (same size) or an immutable copy.
        Bitmap output = scaled.copy(Bitmap.Config.ARGB_8888, true);
        // Only the intermediate bitmap is recycled; when createScaledBitmap returned the input
        // itself, recycling it would destroy the caller's bitmap.
        if (scaled != image) {
            scaled.recycle();
        }

        int[] pixels = new int[width * height];
        output.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < BLUR_PASSES; pass++) {
            boxBlur(pixels, buffer, width, height, BLUR_RADIUS, true);
            boxBlur(buffer, pixels, width, height, BLUR_RADIUS, false);
        }
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /**
     * One box blur pass along rows (horizontal) or columns; edge pixels are repeated.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        // With radius 4, each output pixel is the plain average of 9 neighbours.
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            // Running sums for each channel start with the window centred on position 0; clamping
            // counts the first pixel radius+1 times.
            int a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int c = src[index(line, clamp(k, length), width, horizontal)];
                // Alpha is taken with >>> so it stays 0..255 instead of going negative.
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[index(line, i, width, horizontal)] =
                        ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // The window slides by one: the pixel at i-radius leaves and the one at i+radius+1
                // enters, both clamped at the ends.
                int out = src[index(line, clamp(i - radius, length), width, horizontal)];
                int in = src[index(line, clamp(i + radius + 1, length), width, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int index(int line, int pos, int width, boolean horizontal) {
        // Rows step by 1 and columns step by width, so one loop serves both directions.
        return horizontal ? line * width + pos : pos * width + line;
    }

    private static int clamp(int pos, int length) {
        return pos < 0 ? 0 : (pos >= length ? length - 1 : pos);
    }
}
