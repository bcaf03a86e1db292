package imagescience.feature;

// Stand-in for ImageScience's Edges (not served by any registry here): gradient magnitude
// at a Gaussian scale, with optional non-maximum suppression.

import ij.ImagePlus;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;

import imagescience.image.Image;

public class Edges {

    /**
     * Float gradient magnitude of the image smoothed with sigma = scale pixels; with nonmaxsup
     * only the pixels that are maximal along the gradient direction are kept.
     */
    public Image run(Image image, double scale, boolean nonmaxsup) {
        ImagePlus imp = image.imageplus();
        // Only the current slice is used in this stub, unlike ImageScience, which processes all
        // slices of a stack.
        FloatProcessor fp = imp.getProcessor().convertToFloatProcessor();
        new GaussianBlur().blurGaussian(fp, scale, scale, 0.002);
        int w = fp.getWidth();
        int h = fp.getHeight();
        float[] gx = new float[w * h];
        float[] gy = new float[w * h];
        float[] mag = new float[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                gx[i] = (fp.getf(Math.min(x + 1, w - 1), y) - fp.getf(Math.max(x - 1, 0), y)) / 2;
                gy[i] = (fp.getf(x, Math.min(y + 1, h - 1)) - fp.getf(x, Math.max(y - 1, 0))) / 2;
                mag[i] = (float) Math.hypot(gx[i], gy[i]);
            }
        float[] out = mag;
        if (nonmaxsup) {
            out = new float[w * h];
            for (int y = 1; y < h - 1; y++)
                for (int x = 1; x < w - 1; x++) {
                    int i = y * w + x;
                    // neighbour step along the gradient, rounded to one of 8 directions
                    int dx = (int) Math.round(gx[i] / (mag[i] + 1e-12f));
                    int dy = (int) Math.round(gy[i] / (mag[i] + 1e-12f));
                    int d = dy * w + dx;
                    if (mag[i] > 0 && mag[i] >= mag[i + d] && mag[i] >= mag[i - d])
                        out[i] = mag[i];
                }
        }
        return Image.wrap(new ImagePlus(imp.getTitle(), new FloatProcessor(w, h, out)));
    }
}
