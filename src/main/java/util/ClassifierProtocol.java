/*
 * Writes a plain-text record of a training run into the folder for the given key. The record holds
 * the classifier path, one line per training image with the label of the GT slice it was paired
 * with, and then the current preprocessing and sampler options from Parameters. Both write
 * overloads only collect image titles and hand them to writeTitles.
 */
package util;

import IsletJ.IsletPlus;
import IsletJ.Key;
import IsletJ.Parameters;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A text protocol of a training: classifier file, each input image with its GT slice, options
 */
public class ClassifierProtocol {

    public static void write(Key key, IsletPlus img, ImagePlus gt) {
        // getSliceLabels can return an array longer than the stack, so it is cut to the number of
        // slices.
        writeTitles(key, Arrays.asList(img.getStack().getSliceLabels()).subList(0, img.getStackSize()), gt);
    }

    public static void write(Key key, List<ImagePlus> images, ImagePlus gt) {
        List<String> titles = new ArrayList<>();
        images.forEach(e -> titles.add(e.getTitle()));
        writeTitles(key, titles, gt);
    }

    private static void writeTitles(Key key, List<String> titles, ImagePlus gt) {
        File file = new File(Parameters.getPath(key), "classifier_protocol.txt");
        try (PrintWriter out = new PrintWriter(file)) {
            out.println("Classifier: " + Parameters.getPath(Key.CLASSIFIER_NAME));
            // Title i pairs with GT slice i + 1, because stack slices are numbered from 1.
            for(int i = 0; i < titles.size(); ++i)
                out.println("Image: " + titles.get(i) + "\tGT: " + gt.getStack().getSliceLabel(i + 1));
            out.println("prenormalized=" + Parameters.prenormalized);
            out.println("doResize=" + Parameters.doResize + " resizeFactor=" + Parameters.resizeFactor
                + " resizeBeforeNormalization=" + Parameters.resizeBeforeNormalization);
            out.println("crop=" + Parameters.crop);
            out.println("isletsSampler=" + Parameters.isletsSampler
                + " fgInc=" + Parameters.fgInc + " bgInc=" + Parameters.bgInc);
        } catch(IOException e) {
            // A write failure is only logged, so the caller carries on without a protocol file.
            IJ.log("Cannot write " + file + ": " + e.getMessage());
        }
    }
}
