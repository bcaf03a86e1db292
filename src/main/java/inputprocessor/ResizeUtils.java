package inputprocessor;

import IsletJ.Parameters;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

public class ResizeUtils {

    /**
     * The size the image is resized to: scaled by Parameters.resizeFactor, or kept when not scaled
     */
    public static Rectangle getDims(ImagePlus img, boolean scaled) {
        double f = scaled ? Parameters.resizeFactor : 1.0;
        // Rounded: width 1001 at factor 0.5 gives 501.
        return new Rectangle( (int) Math.round(img.getWidth() * f), (int) Math.round(img.getHeight() * f) );
    }

    /**
     * The processor at the given size, nearest neighbour (itself when the size is kept)
     */
    static ImageProcessor resize(ImageProcessor ip, Rectangle dims) {
        // The same processor, not a copy, comes back when the size is unchanged.
        if( ip.getWidth() == dims.width && ip.getHeight() == dims.height )
            return ip;
        // Nearest neighbour adds no in-between values, so label images keep their values.
        ip.setInterpolationMethod(ImageProcessor.NEAREST_NEIGHBOR);
        return ip.resize(dims.width, dims.height);
    }
}
