/*
 * Runs off the event thread over the stack of img. For each slice in order, it builds a fresh
 * IsletNormalizer with new correctors, passes it the save folder when one is set, and collects the
 * three-slice float image it returns. done fetches the list once and caches it, and getResult
 * gives null until that has succeeded.
 */
package inputprocessor;

import IsletJ.IsletPlus;
import IsletJ.RunningMode;

import corrector.bgcorrector.SvihlikCorrector;
import corrector.colorcorrector.ColorCorrector;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Normalizes every slice of an image in the background, one ImagePlus per slice
 */
public class ImageNormalizerWorker extends SwingWorker<List<ImagePlus>, Void> {
    private final IsletPlus img;
    private final RunningMode mode;
    private String savePath;
    private List<ImagePlus> result;

    public ImageNormalizerWorker(IsletPlus img, RunningMode mode) {
        this.img = img;
        this.mode = mode;
    }

    public void setSavePath(String folder) {
        this.savePath = folder;
    }

    @Override
    protected List<ImagePlus> doInBackground() throws Exception {
        ImageStack stack = img.getStack();
        List<ImagePlus> images = new ArrayList<>();
        // Slices are numbered from 1; after a cancel the loop stops, and get then throws
        // CancellationException, so a partial list never reaches result.
        for (int i = 1; i <= stack.getSize() && !isCancelled(); i++) {
            String label = stack.getSliceLabel(i);
            IJ.showStatus("Normalizing " + label + " (" + mode + ")");
            IsletNormalizer normalizer = new IsletNormalizer(new SvihlikCorrector(), new ColorCorrector());
            if (savePath != null)
                normalizer.setSavePath(savePath);
            // The slice label becomes the title, from which the normalizer derives the name of a
            // saved file.
            images.add(normalizer.getNormalized(new ImagePlus(label, stack.getProcessor(i))));
        }
        return images;
    }

    /**
     * Waits for the normalization; called by the caller and again by SwingWorker, so it may repeat.
     */
    @Override
    public void done() {
        // Caching makes the later calls return at once instead of fetching again.
        if (result != null)
            return;
        try {
            // get blocks until doInBackground ends; on failure the error is logged and result
            // stays null.
            result = get();
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            IJ.log("Normalization failed: " + e);
        }
    }

    public List<ImagePlus> getResult() {
        return result;
    }
}
