/*
 * Collects the base names to read: either all of the reader's names, or, given ground-truth names,
 * each non-null one with its GT patterns removed. It then reads each image through the reader,
 * resizes it and adds it as a slice to a new stack, which becomes img's stack. The stack size
 * comes from first, so every image must resize to that size. Any failure, including a name with no
 * image, surfaces in done, which sets the flag that wasException reports and logs the message.
 */
package inputprocessor;

import IsletJ.IsletPlus;
import IsletJ.Key;
import IsletJ.Parameters;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import imgreader.FileImgReader;
import imgreader.Reader;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.SwingWorker;

/**
 * Reads the images into the stack of img, one slice per image (slice label = file name); given
 * the ground-truth slice names, only the image paired with each of them, in their order.
 */
public class ImgReaderWorker extends SwingWorker<IsletPlus, Void> {

    private final boolean resize;
    private final Reader reader;
    private final IsletPlus img;
    private final ImagePlus first;
    private final String[] gtNames;
    private boolean exception = false;

    public ImgReaderWorker(boolean resize, Reader reader, IsletPlus img, ImagePlus first) {
        this(resize, reader, img, first, null);
    }

    public ImgReaderWorker(boolean resize, Reader reader, IsletPlus img, ImagePlus first, String[] gtNames) {
        this.resize = resize;
        this.reader = reader;
        this.img = img;
        this.first = first;
        this.gtNames = gtNames;
    }

    /**
     * The image name that a ground-truth file name stands for: without extension and GT patterns
     */
    private String imageName(String gtName) {
        // E.g. "Islet1_GT.png" with GT pattern "_gt" gives "Islet1"; patterns are quoted, so their
        // characters match literally, and matched without regard to case.
        String name = FileImgReader.baseName(gtName);
        for(String p : Parameters.getPattern(Key.GT_DIR).split(","))
            if( ! p.isEmpty() )
                name = name.replaceAll("(?i)" + Pattern.quote(p), "");
        return name;
    }

    @Override
    protected IsletPlus doInBackground() throws Exception {
        List<String> names = new ArrayList<>();
        if( gtNames == null ) {
            for(String name : reader.getNames())
                names.add(FileImgReader.baseName(name));
        } else {
            for(String gtName : gtNames)
                if( gtName != null )
                    names.add(imageName(gtName));
        }
        // Every later slice must come out at this size, since ImageStack rejects a slice whose
        // dimensions differ from the stack's.
        Rectangle dims = ResizeUtils.getDims(first, resize);
        ImageStack stack = new ImageStack(dims.width, dims.height);
        for(String name : names) {
            ImagePlus imp = reader.getImage(name);
            if( imp == null )
                throw new IllegalStateException("No image for " + name);
            // The slice label is the title the reader gave the image.
            stack.addSlice(imp.getTitle(), ResizeUtils.resize(imp.getProcessor(), ResizeUtils.getDims(imp, resize)));
        }
        img.setStack(stack);
        return img;
    }

    /**
     * Waits for the reading
     */
    @Override
    public void done() {
        // Blocks until the reading has ended; any exception it threw is caught here, so callers
        // check wasException.
        try {
            get();
        } catch(Exception e) {
            exception = true;
            IJ.log("Reading images failed: " + e.getMessage());
        }
    }

    public boolean wasException() {
        return exception;
    }

    public IsletPlus getImg() {
        return img;
    }
}
