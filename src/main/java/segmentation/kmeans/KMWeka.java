/*
 * Offers the same contract as KMCommonsMath but uses Weka SimpleKMeans. Pixels become
 * two-attribute (H, S) instances in row-major order and are clustered with k-means++ seeding. The
 * per-instance cluster indices are returned as labels. fillHS reads the imgSize field, which
 * kmeans sets first, so fillHS depends on being called after that assignment.
 */
package segmentation.kmeans;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.util.ArrayList;

import segmentation.RGBtoHSB;

import weka.clusterers.SimpleKMeans;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.EuclideanDistance;
import weka.core.Instances;
import weka.core.SelectedTag;

public class KMWeka implements KMeans {
	/**
	 * Set at the start of kmeans; fillHS uses it for the dataset capacity and the loop bounds.
	 */
	int imgSize;
	
	/**
	 * Fill up datset with hue and saturation points
	 * @param img
	 */
	private Instances fillHS(ImagePlus img) {
		ArrayList<Attribute> hsVec = new ArrayList<Attribute>();
		
		int nAttr = 2; // uses hue and saturation only
		Attribute attrH = new Attribute("H");
		Attribute attrS = new Attribute("S");
		
		hsVec.add(attrH);
		hsVec.add(attrS);
		
		Instances dataSet = new Instances("HS", hsVec, imgSize);
		
		if(img.getProcessor() instanceof ColorProcessor) {
			final ColorProcessor ip = (ColorProcessor) img.getProcessor();
			final byte[] channelR = new byte[imgSize];
			final byte[] channelG = new byte[imgSize];
			final byte[] channelB = new byte[imgSize];
			ip.getRGB(channelR, channelG, channelB);
			float[] hsb = new float[3];
			
			for (int i=0; i<imgSize; i++) {					
				hsb = Color.RGBtoHSB((channelR[i] & 0xff), (channelG[i] & 0xff), (channelB[i] & 0xff), hsb);

				// Only the first two HSB values, hue and saturation, become attributes.
				DenseInstance instance = new DenseInstance(nAttr);
				for (int attr=0; attr<nAttr; attr++) 
					instance.setValue(attr, hsb[attr]);

				dataSet.add(instance);
			}
			return dataSet;
		}
		final ImageStack rgbStack = img.getStack();	
		final float[] channelR = (float[]) rgbStack.getPixels(1);
		final float[] channelG = (float[]) rgbStack.getPixels(2);
		final float[] channelB = (float[]) rgbStack.getPixels(3);
		
		for (int i=0; i<imgSize; i++) {
			double[] hsb = RGBtoHSB.convert(channelR[i], channelG[i], channelB[i]);
			DenseInstance instance = new DenseInstance(nAttr);
			for (int attr=0; attr<nAttr; attr++) 
				instance.setValue(attr, hsb[attr]);
			dataSet.add(instance);
		}
		return dataSet;		
	} // fillHS()
	
    @Override
    public int[] kmeans(ImagePlus img, int nClusters, int nIterations) throws Exception {
        int width = img.getWidth();
        int height = img.getHeight();
        imgSize = width * height;
        
        Instances dataset = fillHS(img);

        SimpleKMeans kmeans = new SimpleKMeans();
        kmeans.setNumClusters(nClusters);
        // The iteration count goes to Weka as given, with none of the negative-means-unbounded
        // mapping used in KMCommonsMath.
        kmeans.setMaxIterations(nIterations);
        // The distance is built on this dataset so it can take the attribute ranges from the data.
        kmeans.setDistanceFunction(new EuclideanDistance(dataset));
        // getAssignments needs the instance order kept, so that label i belongs to pixel i.
        kmeans.setPreserveInstancesOrder(true);
        // k-means++ seeding
        kmeans.setInitializationMethod(new SelectedTag(SimpleKMeans.KMEANS_PLUS_PLUS,
                SimpleKMeans.TAGS_SELECTION));        
        
        // execute k-means clustering
        kmeans.buildClusterer(dataset);

        return kmeans.getAssignments();
    } // kmeans()   
	
} // KMWeka
