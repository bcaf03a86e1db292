package corrector.bgcorrector;

import ij.process.FloatProcessor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Background (uneven illumination) correction of one channel: the background is a 2nd-degree
 * polynomial surface fitted to the bright samples of a coarse grid of blocks.
 */
public class SvihlikCorrector {
    // blocks per image side
    private static final int GRID = 16;
    // upper percentile of a block taken as its background sample
    private static final double BLOCK_PCT = 90;
    // samples below this fraction of the fit are taken as tissue and left out of the refit
    private static final double KEEP = 0.9;
    private static final int REFITS = 2;

    /**
     * Divides the channel by the fitted background scaled to its maximum, so a uniform background
     * stays as it is.
     */
    public FloatProcessor correct(FloatProcessor fp) {
        int w = fp.getWidth();
        int h = fp.getHeight();
        // Whole blocks only. With w = 1000, bw = 62 and 16 blocks cover 992 pixels, so the last 8
        // columns are never sampled.
        int bw = Math.max(1, w / GRID);
        int bh = Math.max(1, h / GRID);

        List<double[]> samples = new ArrayList<>(); // x, y, value
        for (int y0 = 0; y0 + bh <= h; y0 += bh) {
            for (int x0 = 0; x0 + bw <= w; x0 += bw) {
                double[] block = new double[bw * bh];
                for (int y = 0; y < bh; y++)
                    for (int x = 0; x < bw; x++)
                        block[y * bw + x] = fp.getf(x0 + x, y0 + y);
                // Block centres are scaled to 0..1, so the coefficients do not depend on image
                // size.
                samples.add(new double[] {(x0 + bw / 2.0) / w, (y0 + bh / 2.0) / h,
                    StatUtils.percentile(block, BLOCK_PCT)});
            }
        }

        // The fit needs more samples than the six coefficients, before and after each pruning.
        double[] beta = fit(samples);
        for (int r = 0; r < REFITS; r++) {
            // The lambda needs an effectively final copy of the current fit.
            final double[] b = beta;
            // Each pass drops blocks darker than 90% of the current surface, then refits on the
            // rest.
            samples.removeIf(s -> s[2] < KEEP * surface(b, s[0], s[1]));
            beta = fit(samples);
        }

        float[] bg = new float[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                bg[y * w + x] = (float) surface(beta, (x + 0.5) / w, (y + 0.5) / h);
        float max = 0;
        for (float v : bg)
            max = Math.max(max, v);

        float[] px = (float[]) fp.getPixels();
        float[] out = new float[w * h];
        for (int i = 0; i < out.length; i++)
            out[i] = px[i] * max / bg[i];
        return new FloatProcessor(w, h, out);
    }

    private static double[] terms(double x, double y) {
        // Order must match b[1..5]; b[0] is the intercept.
        return new double[] {x, y, x * x, x * y, y * y};
    }

    private static double surface(double[] b, double x, double y) {
        double[] t = terms(x, y);
        double z = b[0];
        for (int i = 0; i < t.length; i++)
            z += b[i + 1] * t[i];
        return z;
    }

    // least-squares fit of the polynomial (intercept first) to the samples
    private static double[] fit(List<double[]> samples) {
        double[][] x = samples.stream().map(s -> terms(s[0], s[1])).toArray(double[][]::new);
        double[] z = samples.stream().mapToDouble(s -> s[2]).toArray();
        OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
        ols.newSampleData(z, x);
        return ols.estimateRegressionParameters();
    }
}
