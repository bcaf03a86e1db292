/*
 * Runs a single-channel graph cut on the first slice of an image, using an optional edge map and
 * the three weights. The result is returned as an 8-bit image titled like the input. A multi-slice
 * input is trimmed in place, so the caller's stack keeps only its first slice.
 */
package segmentation;

import graphcut.Graph_Cut;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import net.imglib2.type.numeric.real.FloatType;

public class GCSegmenter {

    private final float gcDataWeight;
	private final float gcPottsWeight;
	private final float gcEdgeWeight;
	/**
	 * One Graph_Cut instance belongs to each segmenter and is reused on every apply call.
	 */
	private Graph_Cut<FloatType> gc = new Graph_Cut<FloatType>();

    public GCSegmenter(float gcDataWeight, float gcPottsWeight, float gcEdgeWeight) {
    	this.gcDataWeight = gcDataWeight;
		this.gcPottsWeight = gcPottsWeight;
		this.gcEdgeWeight = gcEdgeWeight;
    } // GCSegmenter()
  
    public ImagePlus apply(ImagePlus img, ImagePlus edgemap) {
    	// remove any stacks
    	if (img.getStackSize() > 1) {
    		ImageStack stack = img.getStack();
    		int nSlices = stack.getSize();
    		// Deletes nSlices-1 slices from the end: 3 slices leave only slice 1.
    		for (int i=1; i < nSlices; i++)
    			stack.deleteLastSlice();
    		img.setStack(stack);
    	}
    	
    	ImagePlus result = gc.processSingleChannelImage(img, edgemap, gcDataWeight, gcPottsWeight, gcEdgeWeight);
        
		// Passing true scales the result's value range into 0..255 rather than clipping it.
		ImageProcessor ip = result.getProcessor().convertToByteProcessor(true);		
		result.setProcessor(ip);
		result.setTitle(img.getTitle());
    	return result;    	
    } // apply()
} // GCSegmenter
