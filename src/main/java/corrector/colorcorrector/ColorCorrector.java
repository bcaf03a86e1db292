package corrector.colorcorrector;

import ij.process.FloatProcessor;

import velmevia.RGBPercentile;

/**
 * Colour balance: each channel is scaled so that its upper percentile becomes 1.
 */
public class ColorCorrector {
    // fraction of pixels above the percentile that is scaled to 1
    private static final double P = 0.05;

    /**
     * Scales the R, G, B channels in place and clamps them to 0..1.
     */
    public void correct(FloatProcessor[] rgb) {
        // Copied into doubles for the percentile routine. Channel order stays R, G, B.
        double[][] values = new double[rgb.length][];
        for (int i = 0; i < rgb.length; i++) {
            float[] px = (float[]) rgb[i].getPixels();
            values[i] = new double[px.length];
            for (int j = 0; j < px.length; j++)
                values[i][j] = px[j];
        }
        // One percentile per channel, at the same index as its processor.
        double[] pct = new RGBPercentile().getRGBpercentile(values, P);
        for (int i = 0; i < rgb.length; i++) {
            // A percentile of 0.8 gives a factor of 1.25, so about the top 5% of pixels end above
            // 1.
            rgb[i].multiply(1.0 / pct[i]);
            // Values below 0 are raised to 0, then those above 1 are cut to 1.
            rgb[i].min(0);
            rgb[i].max(1);
        }
    }
}
