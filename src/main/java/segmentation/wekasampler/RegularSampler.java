package segmentation.wekasampler;

import ij.process.ImageProcessor;

import java.util.stream.IntStream;

/**
 * Every n-th pixel, n chosen so that all slices give at most MAX_SAMPLES samples
 */
public class RegularSampler implements Sampler {

    public static final int MAX_SAMPLES = 200000;
    private final int step;

    public RegularSampler(int imgSize, int nSlices) {
        // E.g. 100 pixels × 100000 slices: step 50, so a 100-pixel slice yields indices 0 and 50.
        step = Math.max(1, (int) Math.ceil( (double) imgSize * nSlices / MAX_SAMPLES ));
    }

    @Override
    public int[] getSamples(ImageProcessor gt) {
        return IntStream.range(0, gt.getPixelCount()).filter(i -> i % step == 0).toArray();
    }
}
