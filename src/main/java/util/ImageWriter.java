package util;

import IsletJ.Key;
import IsletJ.Parameters;

import ij.ImagePlus;

import inputprocessor.ClusterSaver;

public class ImageWriter {

    /**
     * Saves the image into the key's folder, named after its title with the suffix
     */
    public static void saveImage(ImagePlus img, Key key, String suffix) {
        // ClusterSaver picks the name and format; only the folder comes from the key.
        ClusterSaver.saveImage(img, Parameters.getPath(key), suffix);
    }
}
