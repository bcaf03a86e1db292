/*
 * Splits an RGB image into three float channels and background-corrects each one on its own. The
 * colour corrector then scales all three together in place. The channels are stacked as slices R,
 * G and B under the input's title and, when a folder is set, the result is also saved as a float
 * TIFF stack named after the title.
 */
package inputprocessor;

import corrector.bgcorrector.SvihlikCorrector;
import corrector.colorcorrector.ColorCorrector;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.io.File;

/**
 * Background and colour correction of an RGB image into three float slices R, G, B in 0..1
 */
public class IsletNormalizer {
    private static final String[] LABELS = {"R", "G", "B"};

    private final SvihlikCorrector bgCorrector;
    private final ColorCorrector colorCorrector;
    private String savePath;

    public IsletNormalizer(SvihlikCorrector bgCorrector, ColorCorrector colorCorrector) {
        this.bgCorrector = bgCorrector;
        this.colorCorrector = colorCorrector;
    }

    /**
     * Folder where normalized images are saved as float TIFF stacks
     */
    public void setSavePath(String folder) {
        this.savePath = folder;
    }

    public ImagePlus getNormalized(ImagePlus rgb) {
        // The input must hold a ColorProcessor; any other type fails this cast.
        ColorProcessor cp = (ColorProcessor) rgb.getProcessor();
        FloatProcessor[] channels = new FloatProcessor[3];
        for (int i = 0; i < 3; i++)
            channels[i] = bgCorrector.correct(cp.toFloat(i, null));
        // Runs after the background step, so its percentiles are taken from the corrected
        // channels.
        colorCorrector.correct(channels);

        ImageStack stack = new ImageStack(cp.getWidth(), cp.getHeight());
        for (int i = 0; i < 3; i++)
            stack.addSlice(LABELS[i], channels[i]);
        String title = rgb.getTitle();
        ImagePlus out = new ImagePlus(title, stack);

        if (savePath != null) {
            int dot = title.lastIndexOf('.');
            // E.g. title "islet1.png" is saved as "islet1_norm.tif".
            String name = (dot > 0 ? title.substring(0, dot) : title) + "_norm.tif";
            new FileSaver(out).saveAsTiffStack(savePath + File.separator + name);
            // the saver renames the image after the file
            out.setTitle(title);
        }
        return out;
    }
}
