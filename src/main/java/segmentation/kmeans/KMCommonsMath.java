/*
 * Clusters pixels by hue and saturation with the Commons Math k-means++ clusterer, then returns
 * each pixel's cluster index in row-major order. Colors come either from a ColorProcessor,
 * converted with java.awt.Color, or from the first three float slices of a stack, converted with
 * RGBtoHSB. Brightness is dropped. Each point carries its pixel index, so cluster membership can
 * be written back into the assignment array. A fixed random seed makes repeated runs on the same
 * image give the same clusters.
 */
package segmentation.kmeans;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.Clusterable;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;
import org.apache.commons.math3.ml.distance.EuclideanDistance;
import org.apache.commons.math3.random.JDKRandomGenerator;
import org.apache.commons.math3.random.RandomGenerator;

import segmentation.RGBtoHSB;

public class KMCommonsMath implements KMeans {
	
	 /**
	  * Hue and saturation point
	  */
	 private static class HSPoint implements Clusterable {
		    /**
		     * Holds hue then saturation. getPoint returns this same array, which the clusterer
		     * uses as the point's coordinates.
		     */
		    private double[] points = new double[2];
		    /**
		     * Row-major pixel position, used to write cluster membership back to the image.
		     */
		    private int idx;

		    public HSPoint(float[] hsb, int i) {
		        points[0] = hsb[0];
		        points[1] = hsb[1];
		        this.idx = i;
		    }

		    public HSPoint(double[] hsb, int i) {
		        points[0] = hsb[0];
		        points[1] = hsb[1];
		        this.idx = i;
		    }
		    
		    public double[] getPoint() {
		        return points;
		    }

		    public int getIdx() {
		        return idx;
		    }		
	} // HSPoint
	 
	/**
	 * Fill up datset with hue and saturation points
	 * @param img
	 */
	private List<HSPoint> fillDataset(ImagePlus img) {
		int imgSize = img.getWidth() * img.getHeight();
		
		List<HSPoint> dataset = new ArrayList<>(img.getWidth() * img.getHeight());
				
		if(img.getProcessor() instanceof ColorProcessor) {
			final ColorProcessor ip = (ColorProcessor) img.getProcessor();
			final byte[] channelR = new byte[imgSize];
			final byte[] channelG = new byte[imgSize];
			final byte[] channelB = new byte[imgSize];
			ip.getRGB(channelR, channelG, channelB);
			float[] hsb = new float[3];
			
			for (int i=0; i<imgSize; i++) {					
				// Masking with 0xff turns signed bytes into 0..255. The hsb buffer is reused for
				// every pixel, which works because HSPoint copies out its first two values.
				hsb = Color.RGBtoHSB((channelR[i] & 0xff), (channelG[i] & 0xff), (channelB[i] & 0xff), hsb);
				dataset.add(new HSPoint(hsb, i));
			}
			return dataset;
		}
		final ImageStack rgbStack = img.getStack();	
		// The stack path reads slices 1 to 3 as R, G and B, and the casts require float slices.
		final float[] channelR = (float[]) rgbStack.getPixels(1);
		final float[] channelG = (float[]) rgbStack.getPixels(2);
		final float[] channelB = (float[]) rgbStack.getPixels(3);
		
		for (int i=0; i<imgSize; i++) {
			double[] hsb = RGBtoHSB.convert(channelR[i], channelG[i], channelB[i]);
			dataset.add(new HSPoint(hsb,i));
		}
		return dataset;		
	} // fillDataset()
	
    @Override
    public int[] kmeans(ImagePlus img, int nClusters, int nIterations) throws Exception {
        int imgSize = img.getWidth() * img.getHeight();
        // Commons Math treats a negative iteration limit as unbounded, so 0 or a negative input
        // runs until convergence.
        int iter = nIterations>0 ? nIterations : -1; // if nr of iterations is not specified, k-means runs until convergence
        RandomGenerator random = new JDKRandomGenerator(1); // set for same sequence every time, id specified gets the same clusters
        
        List<HSPoint> dataset = fillDataset(img);
   
        KMeansPlusPlusClusterer<HSPoint> clusterer =
        		new KMeansPlusPlusClusterer<HSPoint>(nClusters, iter, new EuclideanDistance(), random);
        
        List<CentroidCluster<HSPoint>> clusters = clusterer.cluster(dataset);   
                
        // fill up assignments       
        int[] assignment = new int[imgSize];

        // iterate over clusters
        for(int i = 0; i < clusters.size(); i++) {
        	// iterate over cluster
            CentroidCluster<HSPoint> cluster = clusters.get(i); 
            
            List<HSPoint> points = cluster.getPoints();  
            
            // iterate over points in cluster and get their index
            for (Iterator<HSPoint> it = points.iterator(); it.hasNext();) {
                int idx = it.next().getIdx();
                // The cluster's position in the returned list becomes its label, 0..nClusters-1.
                // Each pixel lies in exactly one cluster, so each entry is written once.
                assignment[idx] = i;
            }
        }
        return assignment;
    } // kmeans
	
} // KMCommonsMath
