package inputprocessor;

import IsletJ.IsletPlus;
import IsletJ.Parameters;

import ij.ImagePlus;

import imgreader.DataAccess;
import imgreader.FileImgReader;
import imgreader.PatternList;
import imgreader.Reader;

import java.io.File;

/**
 * Reads the input images of a folder into one stack, as Processor.getImg does
 */
public class ImageReader {

    private final Reader reader;
    private final String dir;

    public ImageReader(DataAccess data, PatternList pattEx, int crop) {
        reader = new FileImgReader.Builder(data)
            .pattEx(pattEx)
            .getByImage(true)
            .crop(crop)
            .build();
        // Name of the folder itself, used as the image title.
        dir = new File(data.getPath()).getName();
    }

    /**
     * An IsletPlus titled with the folder's name, one slice per input image (none when the folder
     * has no images)
     */
    public ImagePlus getImg() {
        IsletPlus img = new IsletPlus();
        img.setTitle(dir);
        ImagePlus first = reader.getImage("");
        if( first != null ) {
            ImgReaderWorker worker = new ImgReaderWorker(
                Parameters.doResize && Parameters.resizeBeforeNormalization, reader, img, first);
            worker.execute();
            // Blocks until reading ends, so img has its stack when it is returned.
            worker.done();
        }
        return img;
    }
}
