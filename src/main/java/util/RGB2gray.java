package util;

import ij.ImagePlus;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class RGB2gray {

    /**
     * Mean of the R, G and B channels of an RGB image or of a stack of three slices (R, G, B),
     * as one float slice with the same title
     */
    public static ImagePlus convert(ImagePlus img) {
        ImageProcessor[] channels = new ImageProcessor[3];
        for (int c = 0; c < 3; c++)
            channels[c] = img.getBitDepth() == 24
                ? ((ColorProcessor) img.getProcessor()).getChannel(c + 1, null)
                : img.getStack().getProcessor(c + 1);
        float[] gray = new float[img.getWidth() * img.getHeight()];
        for (ImageProcessor ip : channels)
            for (int i = 0; i < gray.length; i++)
                gray[i] += ip.getf(i) / 3;
        return new ImagePlus(img.getTitle(), new FloatProcessor(img.getWidth(), img.getHeight(), gray));
    }
}
