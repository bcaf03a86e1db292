/*
 * Estimates islet purity by clustering a color image's pixels into 7 groups in hue/saturation and
 * labeling each cluster by its mean green-to-red ratio. Clusters with G/R in (0, 0.68] count as
 * islet. Clusters with G/R in (0.68, 0.94] count as exocrine, but only if their size is at most
 * 0.35 of the largest cluster. The exocrine mask is median-filtered, islet labels are added to it,
 * and purity is islet pixels over islet plus exocrine pixels. All work runs in the constructor,
 * and the getters expose the results.
 */
package segmentation;

import IsletJ.GT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.util.Arrays;
import java.util.stream.IntStream;

import segmentation.kmeans.KMCommonsMath;

public class Purity {
	private int nClusters = 7;
	
	private final int width;
	private final int height;
	private final int imgSize;
	
	private int nIsl;
	private int nExo;
	private final double purity;
	
	private ImageProcessor ip;
	private ImageProcessor assignp; // clusters for debug	
	private String title;

	public Purity(ImagePlus img) throws Exception {
		this.title = img.getTitle();
		
		// G/R thresholds for islet and exocrine clusters
		double islUp = 0.68; 
		double exoDown = islUp;
		double exoUp = 0.94;
		double areaNormThr = 0.35;
		
		this.width = img.getWidth();
		this.height = img.getHeight();
		this.imgSize = width*height;
		
		// initialise output processors
		this.assignp = new ByteProcessor(width,height);
		this.ip = new ByteProcessor(img.getWidth(),img.getHeight());
		
		// perform actual k-means clustering
		long start = System.nanoTime();
		// Caps k-means at 170 iterations. Labels run 0..6 and are stored per pixel in row-major
		// order, which is the order assignp and every mask below use.
		int[] assignments = new KMCommonsMath().kmeans(img, nClusters, 170);
		long stop = System.nanoTime();
		IJ.log(String.format("kmeans CM: %f ms", (stop-start)/1e6));
		
		// fill up assignp
		IntStream.range(0, assignments.length)
				 .forEach(i -> this.assignp.set(i, assignments[i]));
				 
		// idx of pixels that belong to each cluster (zeroth dim is cluster)
		int[][] clusterIdx = getClusterIdx(assignments);
		
		// average red and green for each cluster
		double[] meanR = getMean(img, clusterIdx, 1);
		// Channel 1 is red and channel 2 is green, read from the ColorProcessor or from stack
		// slices 1 and 2.
		double[] meanG = getMean(img, clusterIdx, 2);
		
		// nr of pixels in each cluster
		int[] nrPixCl = Arrays.stream(clusterIdx)
							    .mapToInt(e -> e.length)
							    .toArray();		
		
		// size of the largest cluster
		int maxArea = Arrays.stream(nrPixCl).max().orElse(0);		
			
		// green-to-red ratio (G/R)
		double[] g2r = IntStream.range(0, nClusters)
								 .mapToDouble(i -> meanG[i]/meanR[i])
								 .toArray();

		// clusters that have G/R between 0 and 0.68
		int[] indIsl = idxFilter(g2r, 0.00, islUp);
		
		// clusters that have G/R between 0.68 and 0.94
		int[] indExo = idxFilter(g2r, exoDown, exoUp);	
		
		// get sizes, and normalise by max Area
		// find those that have <=0.35 (normalised area)
		// cluster idx for those cluster
		int sizeExoCl= indExo.length;
		// These stay null when no cluster falls in the exocrine G/R range, and then no exocrine
		// mask is built.
		int[] idxExoIn = null;
		int[] idxExoOut = null;
		if (sizeExoCl > 0) {
			int[] nrPixClExo = Arrays.stream(indExo)
									 .map(i -> (int) Arrays.stream(assignments)
															.filter(e -> e == i)
															.count())
									 .toArray();
			
			// An exocrine cluster of 300 pixels against a largest cluster of 1000 gives 0.3 and is
			// kept; 400 pixels gives 0.4 and is dropped.
			double[] areaNorm = Arrays.stream(nrPixClExo)
									   .mapToDouble(e -> (double) e/maxArea)
									   .toArray();
			
			idxExoIn = IntStream.range(0, areaNorm.length)
								 .filter(i -> areaNorm[i] <= areaNormThr)
								 .toArray();		
			// idxExoIn holds positions within indExo, so they are mapped back to actual cluster
			// ids.
			idxExoOut = IntStream.of(idxExoIn)
								  .map(i -> indExo[i])
								  .toArray();
		}
		
		// Create segmentation outputs of each cluster
		
		int[] segIsl = segmentationOutput(assignments, indIsl);
		int[] segExo = idxExoOut!=null?segmentationOutput(assignments,idxExoOut):null;	
		
		// calculate area and purity
		int exoVal = GT.map.get(GT.EXO);
		int islVal = GT.map.get(GT.ISL);		
		if (segExo != null)
			IntStream.range(0,imgSize).forEach(i -> this.ip.set(i,segExo[i]*exoVal)); // initialise ip bgnd
		// The median filter runs on the exocrine mask alone, before islet pixels are added, so it
		// smooths only exocrine regions.
		this.ip.medianFilter();

		IntStream.range(0,imgSize).forEach(i -> {
			int val = this.ip.get(i);
			// Where the filtered exocrine area overlaps an islet pixel, the sum is exoVal+islVal,
			// and the pixel is counted only if that sum equals one of the two labels.
			val = val + segIsl[i]*islVal;
			this.ip.set(i,val);
			if (val == exoVal)
				nExo++;
			else if (val == islVal)
				nIsl++;
		});

		// With no islet or exocrine pixels this is 0/0 and yields NaN.
		purity = (double) nIsl/(nIsl+nExo);		
	}  // Purity()
	
	public ImagePlus getClusters() {
 		ImagePlus islExoImg = new ImagePlus(title, this.ip);

  		return islExoImg;
	}
	
	public double getPurity() {
		return this.purity;
	}
	
	public ImagePlus getAssignments() {
		String t = this.title + "_cl";
 		return  new ImagePlus(t, this.assignp);		
	}

	 private int[] getSingleCluster(int[] assignments, int i) {
		 return IntStream.range(0, assignments.length)
				.filter(e -> assignments[e] == i)
		 		.toArray();		 
	 }
	 
	 private int[][] getClusterIdx(int[] assignments) {
		 return IntStream.range(0, nClusters)
				 		 .mapToObj(i -> getSingleCluster(assignments, i))
				 		 .toArray(i -> new int[i][]);
	 }
	 
	 private double[] getMean(ImagePlus img, int[][] idx, int chan) {
		 ImageProcessor ip;
		 if (img.getProcessor() instanceof ColorProcessor) {
			 ip = ((ColorProcessor) img.getProcessor()).getChannel(chan, null);
		 }
		 else {
			ImageStack stack  = img.getStack();
			ip = stack.getProcessor(chan);
		 }
		 // An empty cluster gets mean 0 for both channels, so its G/R is 0/0 = NaN. NaN fails both
		 // comparisons in idxFilter, so that cluster is never selected.
		 return IntStream.range(0,nClusters)
				 		 .mapToDouble(i -> IntStream.of(idx[i])
				 									.mapToDouble(ix -> ip.getf(ix)) 
				 									.average()
				 									.orElse(0))
				 		 .toArray();
	 }
	 
	 /**
	  * The lower bound is exclusive and the upper bound inclusive, so a G/R of exactly 0.68 is
	  * islet, not exocrine.
	  */
	 private int[] idxFilter(double[] g2r, double low, double high) {
			return IntStream.range(0, g2r.length)
					 	 	 .filter(i -> g2r[i] > low && g2r[i] <= high)
					 	 	 .toArray();
	 }
	 
	 private int[] segmentationOutput (int[] assignments, int[] idx) {		 
		 int[] segOut = new int[this.imgSize];
		 // Scans the whole image once per selected cluster and writes 1 wherever a pixel's label
		 // matches.
		 IntStream.of(idx)
		 	  .forEach(i ->
		 	  		IntStream.range(0, this.imgSize)
		 	  				 .filter(e -> assignments[e] == i)
		 	  				 .forEach(e -> segOut[e] = 1));			
		 return segOut; 
	 }
	 
} // Purity
