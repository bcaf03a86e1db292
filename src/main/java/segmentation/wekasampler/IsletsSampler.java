package segmentation.wekasampler;

import IsletJ.GT;

import ij.process.ImageProcessor;

import java.util.stream.IntStream;

/**
 * Every fgInc-th islet pixel and every bgInc-th other pixel; both steps grow when all slices
 * would give more than RegularSampler.MAX_SAMPLES samples
 */
public class IsletsSampler implements Sampler {

    private final int fgInc;
    private final int bgInc;

    public IsletsSampler(int imgSize, int nSlices, int fgInc, int bgInc) {
        // E.g. 100 pixels × 20000 slices, steps 2 and 10: factor 2000000/2/200000 = 5, steps 10
        // and 50.
        int factor = Math.max(1, (int) Math.ceil(
            (double) imgSize * nSlices / Math.min(fgInc, bgInc) / RegularSampler.MAX_SAMPLES ));
        this.fgInc = fgInc * factor;
        this.bgInc = bgInc * factor;
    }

    @Override
    public int[] getSamples(ImageProcessor gt) {
        int isl = GT.map.get(GT.ISL);
        int[] counts = new int[2];
        // Each class has its own counter; the stateful filter relies on the sequential stream.
        return IntStream.range(0, gt.getPixelCount()).filter(i -> {
            int c = gt.get(i) == isl ? 0 : 1;
            return counts[c]++ % (c == 0 ? fgInc : bgInc) == 0;
        }).toArray();
    }
}
