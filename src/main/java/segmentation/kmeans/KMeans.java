package segmentation.kmeans;

import ij.ImagePlus;

/**
 * Both input forms must give one cluster index per pixel, in pixel order.
 */
public interface KMeans {
    /**
     * Clusters the pixels of an RGB image (or a stack of R, G, B float slices)
     * @return the cluster of each pixel
     */
    int[] kmeans(ImagePlus img, int nClusters, int nIterations) throws Exception;
}
