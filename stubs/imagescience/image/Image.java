package imagescience.image;

// Stand-in for ImageScience's Image (not served by any registry here): wraps an ImagePlus.

import ij.ImagePlus;

public class Image {

    private final ImagePlus imp;

    private Image(ImagePlus imp) {
        this.imp = imp;
    }

    public static Image wrap(ImagePlus imp) {
        return new Image(imp);
    }

    public ImagePlus imageplus() {
        return imp;
    }
}
