/*
 * Turns a color image into a binary 8-bit edge mask. The image is converted to gray, and the
 * imagescience Edges filter computes edge strength at the given scale. The result is divided by
 * its maximum, set to 255 or 0 against the threshold, and converted to bytes. A 4-pixel frame
 * along the border is then zeroed.
 */
package segmentation;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import imagescience.feature.Edges;
import imagescience.image.Image;

import util.RGB2gray;

public class EdgeDetector {

	public ImagePlus getEdges(ImagePlus img, double scale, double threshold) {		
		// make edge image
		int w = img.getWidth();
		int h = img.getHeight();
		int e = 4; // width of the border that is cleared
		
		Edges edgedetector = new Edges();
		Image tmp = edgedetector.run(Image.wrap(RGB2gray.convert(img)), scale, true);
		ImagePlus edge = tmp.imageplus();
		edge.setTitle(img.getTitle());

		// Threshold edge image
		ImageProcessor ip = edge.getProcessor();
        double max = ip.getStatistics().max;
        // Dividing by the maximum makes the threshold relative to the strongest edge: threshold
        // 0.2 keeps pixels above one fifth of the peak.
        ip.multiply(1/max);
        // The cast requires the edge image to be float-typed.
        float[] pixels = (float[])ip.getPixels();
        for (int i=0; i<pixels.length; i++) 
            pixels[i] = pixels[i]>threshold?255:0;
        ip.setPixels(pixels);
        // With scaling off, the 0 and 255 values carry over to bytes as they are.
        edge.setProcessor(ip.convertToByte(false));
        
		// remove boundary pixels
		ImageProcessor t = new ByteProcessor(w,h);	
		ip = edge.getProcessor();
		ip.setRoi(new Roi(e,e,w-2*e, h-2*e));
		// Copying the cropped interior back at offset (e,e) keeps it in place, while the e-wide
		// frame stays 0 from the fresh ByteProcessor.
		t.copyBits(ip.crop(), e, e ,0);
		edge.setProcessor(t);
		
		return edge;
	} // getEdges()
} // EdgeDetector
