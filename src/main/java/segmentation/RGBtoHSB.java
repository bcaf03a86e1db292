/*
 * Converts one floating-point RGB colour to hue, saturation and brightness, all in 0..1, on the
 * same scale as java.awt.Color.RGBtoHSB.
 */
package segmentation;

public class RGBtoHSB {

    /**
     * Hue, saturation and brightness of an RGB colour with values in 0..1
     */
    public static double[] convert(float r, float g, float b) {
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double saturation = max > 0 ? (max - min) / max : 0;
        double hue = 0;
        if( saturation > 0 ) {
            double d = max - min;
            if( r == max )
                hue = (g - b) / d;
            else if( g == max )
                hue = 2 + (b - r) / d;
            else
                hue = 4 + (r - g) / d;
            // The sextant hue is scaled to 0..1; for example, r = 1, g = 0, b = 0.5 gives -0.5/6,
            // which wraps to about 0.917.
            hue /= 6;
            if( hue < 0 )
                hue += 1;
        }
        return new double[]{hue, saturation, max};
    }
}
