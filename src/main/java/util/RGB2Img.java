/*
 * Packs the first three slices of a stack, read as R, G and B in 0..1, into one RGB processor with
 * 8 bits per channel.
 */
package util;

import ij.ImageStack;
import ij.process.ColorProcessor;

/**
 * Conversion of three 0..1 slices into an RGB image
 */
public class RGB2Img {

    public static ColorProcessor stack2color(ImageStack stack) {
        int size = stack.getWidth() * stack.getHeight();
        byte[][] rgb = new byte[3][size];
        for (int c = 0; c < 3; c++) {
            // convertToFloat lets slices of any bit depth be read the same way.
            float[] px = (float[]) stack.getProcessor(c + 1).convertToFloat().getPixels();
            // Values are clamped to 0..1 before scaling; for example, 1.2 becomes 255, -0.1
            // becomes 0, and 0.5 becomes round(127.5) = 128.
            for (int i = 0; i < size; i++)
                rgb[c][i] = (byte) Math.round(255 * Math.min(1f, Math.max(0f, px[i])));
        }
        ColorProcessor cp = new ColorProcessor(stack.getWidth(), stack.getHeight());
        cp.setRGB(rgb[0], rgb[1], rgb[2]);
        return cp;
    }
}
