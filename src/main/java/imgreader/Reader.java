package imgreader;

import ij.ImagePlus;

import java.util.List;

public interface Reader {
    /**
     * Number of images that passed the filters.
     */
    int getNImages();

    /**
     * The image whose file name without extension is name; the first image for an empty name
     */
    ImagePlus getImage(String name);

    /**
     * The file names of the images, in name order
     */
    List<String> getNames();
}
