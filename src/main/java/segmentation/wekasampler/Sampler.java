package segmentation.wekasampler;

import ij.process.ImageProcessor;

/**
 * Chooses the pixels of a slice that are sampled for training
 */
public interface Sampler {
    /**
     * @param gt the ground truth of the slice
     * @return the indices of the sampled pixels
     */
    int[] getSamples(ImageProcessor gt);
}
