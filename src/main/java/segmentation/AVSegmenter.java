/*
 * Wraps graph-cut segmentation of a probability map. The three weights given at construction are
 * passed unchanged to a new GCSegmenter on each call. In the two-argument form, the edge map comes
 * from EdgeDetector run on the input image with scale 4.0 and threshold 0.2.
 */
package segmentation;

import ij.ImagePlus;
import ij.plugin.filter.Binary;

public class AVSegmenter {
	private float gcDataWeight;
	private float gcPottsWeight;
	private float gcEdgeWeight;
	private double scale = 0.0;
	private double threshold = 0.0;	
	
	public AVSegmenter(float gcDataWeight, float gcPottsWeight, float gcEdgeWeight) {
		this.gcDataWeight = gcDataWeight;
		this.gcPottsWeight = gcPottsWeight;
		this.gcEdgeWeight = gcEdgeWeight;
	} // AVSegmenter()
	
	public ImagePlus apply(ImagePlus probmap, ImagePlus input) {
			Binary filler = new Binary();
			filler.setup("fill holes", null);
			
            EdgeDetector ed = new EdgeDetector();
            // Scale and threshold are fixed here, so every call with an input image uses the same
            // edge settings.
            ImagePlus edges = ed.getEdges(input, 4.0, 0.2);
			
			GCSegmenter gc = new GCSegmenter(gcDataWeight, gcPottsWeight, gcEdgeWeight);
			return gc.apply(probmap, edges);
	} // apply()
	
	// apply() without edge detection
	public ImagePlus apply(ImagePlus probmap) {
		Binary filler = new Binary();
		filler.setup("fill holes", null);	
		GCSegmenter gc = new GCSegmenter(gcDataWeight, gcPottsWeight, gcEdgeWeight);
		// The single-argument form hands null as the edge map, so only the probability map drives
		// the cut.
		return gc.apply(probmap, null);
} // apply()
} // AVSegmenter
