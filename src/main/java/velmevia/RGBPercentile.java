/*
 * Computes a percentile of each color channel on a 0..1 scale. The two static overloads read each
 * channel's histogram, ask Percentile for level 1-p, and divide by 255. The instance overload uses
 * Commons Math StatUtils on raw values at percentile 100*(1-p), reads exactly three channels, and
 * does no rescaling.
 */
package velmevia;

import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.stream.IntStream;

import org.apache.commons.math3.stat.StatUtils;

public class RGBPercentile {
	
	public static double[] getRGBpercentile (ImageProcessor[] rgb, double p) {		
		
		double[] result = new double[rgb.length];
		
		Percentile pctile = new Percentile();
		
		for (int i=0; i<rgb.length; i++) {
			int[] h = rgb[i].getHistogram();
			// p=0.05 asks for the 0.95 level of the histogram.
			result[i] = pctile.getPercentile(1-p,h)/255.0;			
		}		
		
		return result;
	} // (ImageProcessor[] rgb, double p)
	
	public static double[] getRGBpercentile (ImageStack rgb, double p) {		

		double[] result = new double[rgb.getSize()];
		
		Percentile pctile = new Percentile();
		
		for (int i=0; i < rgb.getSize(); i++) {
			int[] h = rgb.getProcessor(i+1).getHistogram();
			result[i] = pctile.getPercentile(1-p,h)/255.0;			
		}		
		
		return result;
	} // (ImageStack rgb, double p)
	
	public double[] getRGBpercentile(double[][] rgb, double p) {
		int nChan = 3;	
		double[] result = IntStream.range(0, nChan)
							.mapToDouble(i -> StatUtils.percentile(rgb[i], 100*(1-p)))
							.toArray();		
		return result;
	}
} // class RGBPercentile
