/*
 * Tests Percentile.getPercentile on a small histogram, and checks that IsletNormalizer flattens a
 * brightness ramp while keeping a red disc's colour.
 */
package velmevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import corrector.bgcorrector.SvihlikCorrector;
import corrector.colorcorrector.ColorCorrector;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import inputprocessor.IsletNormalizer;

import org.junit.jupiter.api.Test;

class PercentileTest {

    @Test
    void percentileOfHistogram() {
        int[] h = {1, 2, 3, 4}; // cumulative 1, 3, 6, 10
        Percentile p = new Percentile();
        // q = 0.5 gives a limit of 5; the cumulative count first reaches it at 6, in bin 2.
        assertEquals(2, p.getPercentile(0.5, h));
        // The limit 0.3 × 10 = 3 is met exactly at bin 1 because the comparison is >=.
        assertEquals(1, p.getPercentile(0.3, h)); // exactly at a cumulative boundary
        // q = 1 needs the full count of 10, which is reached only at the last bin.
        assertEquals(3, p.getPercentile(1.0, h));
    }

    @Test
    void normalizerFlattensBackgroundAndKeepsIsletRed() {
        int w = 160, h = 120;
        ColorProcessor cp = new ColorProcessor(w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Brightness ramps from 0.55 at the left edge to nearly 1 at the right.
                double ramp = 0.55 + 0.45 * x / w;
                boolean disc = Math.hypot(x - 80, y - 60) < 25;
                // The disc (radius 25 at 80, 60) starts with G/R = 80/200 = 0.4, and the
                // background with 235/240 ≈ 0.98.
                int r = disc ? 200 : 240, g = disc ? 80 : 235, b = disc ? 70 : 230;
                cp.set(x, y, ((int) (r * ramp) << 16) | ((int) (g * ramp) << 8) | (int) (b * ramp));
            }
        }
        ImagePlus norm = new IsletNormalizer(new SvihlikCorrector(), new ColorCorrector())
            .getNormalized(new ImagePlus("test.png", cp));
        assertEquals("test.png", norm.getTitle());
        ImageStack s = norm.getStack();
        assertEquals(3, s.getSize());
        for (int c = 1; c <= 3; c++) {
            assertEquals(1, s.getProcessor(c).getf(5, 5), 0.05);       // dark side
            assertEquals(1, s.getProcessor(c).getf(w - 5, h - 5), 0.05); // bright side
        }
        double bgRatio = s.getProcessor(2).getf(5, 60) / s.getProcessor(1).getf(5, 60);
        double discRatio = s.getProcessor(2).getf(80, 60) / s.getProcessor(1).getf(80, 60);
        assertEquals(1, bgRatio, 0.05);
        assertTrue(discRatio < 0.5, "disc G/R " + discRatio);
    }
}
