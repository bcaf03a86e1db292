package inputprocessor;

import ij.IJ;
import ij.ImagePlus;

import imgreader.FileImgReader;

import java.io.File;

public class ClusterSaver {

    /**
     * Saves the image as PNG into the folder, named after its title with the suffix
     */
    public static void saveImage(ImagePlus img, String folder, String suffix) {
        // Title "a.tif" with suffix "x" is saved as "a_x.png".
        String name = FileImgReader.baseName(img.getTitle()) + "_" + suffix + ".png";
        IJ.saveAs(img, "png", new File(folder, name).getPath());
    }
}
