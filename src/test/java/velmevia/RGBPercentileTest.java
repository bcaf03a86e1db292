/*
 * Checks that the three RGBPercentile entry points (a processor array, a stack and 0..1 double
 * arrays) give the same upper percentile for each channel.
 */
package velmevia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import org.junit.jupiter.api.Test;

class RGBPercentileTest {

    @Test
    void upperPercentileOfEachChannel() {
        // channel c holds the values 50*c .. 50*c+99 once each, so its 90th percentile is ~50*c+90
        ImageProcessor[] rgb = new ImageProcessor[3];
        ImageStack stack = new ImageStack(10, 10);
        double[][] values = new double[3][100];
        for (int c = 0; c < 3; c++) {
            rgb[c] = new ByteProcessor(10, 10);
            for (int i = 0; i < 100; i++) {
                rgb[c].set(i, 50 * c + i);
                // The double copy holds the same values as the 8-bit ones, scaled to 0..1.
                values[c][i] = (50 * c + i) / 255.0;
            }
            stack.addSlice(rgb[c]);
        }
        double[][] results = {RGBPercentile.getRGBpercentile(rgb, 0.1),
            RGBPercentile.getRGBpercentile(stack, 0.1), new RGBPercentile().getRGBpercentile(values, 0.1)};
        // The tolerance is just over one grey level per channel.
        for (double[] r : results)
            for (int c = 0; c < 3; c++)
                assertEquals((50 * c + 90) / 255.0, r[c], 1.01 / 255);
    }
}
