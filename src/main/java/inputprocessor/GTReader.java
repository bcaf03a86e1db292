package inputprocessor;

import IsletJ.Parameters;

import ij.ImagePlus;
import ij.ImageStack;

import imgreader.DataAccess;
import imgreader.FileImgReader;
import imgreader.Reader;

import java.awt.Rectangle;

/**
 * Reads the ground-truth images (names holding the GT pattern) into one 8-bit stack
 */
public class GTReader {

    private final Reader reader;
    private final boolean resize;

    public GTReader(DataAccess data, boolean resize) {
        // No exclusions and no RGB check, so any readable image with the pattern counts as ground
        // truth.
        this.reader = new FileImgReader.Builder(data)
            .crop(Parameters.crop)
            .build();
        this.resize = resize;
    }

    /**
     * The ground truth, slice label = file name
     * @throws IllegalStateException when there is none
     */
    public ImagePlus getGT() {
        ImageStack stack = null;
        for(String name : reader.getNames()) {
            ImagePlus imp = reader.getImage(FileImgReader.baseName(name));
            // The stack size comes from the first image; every later one must resize to the same
            // size.
            Rectangle dims = ResizeUtils.getDims(imp, resize);
            if( stack == null )
                stack = new ImageStack(dims.width, dims.height);
            // Converted without scaling, so the label values 0, 128 and 255 keep their values.
            // Nearest-neighbour resizing adds no in-between values.
            stack.addSlice(name, ResizeUtils.resize(imp.getProcessor().convertToByte(false), dims));
        }
        if( stack == null )
            throw new IllegalStateException("No ground truth found\nCheck the GT folder and pattern!");
        return new ImagePlus("GT", stack);
    }
}
