/*
 * Reads an image folder and its ground truth into an IsletPlus stack and prepares the data for
 * training. It reuses an already open window when the folder name and slice count still match. The
 * constructor picks the input folder for the running mode and builds a reader that skips names
 * matching the ground truth, output and validation patterns. getGTandImg or getImg must run before
 * training, because they fill the img and gt fields that the rest of the class reads. For training
 * on raw images, getImg starts a normalizer whose result TrainingWorker collects, optionally
 * resizes, samples into Weka instances and uses to build a random forest that is saved to disk.
 */
package inputprocessor;

import IsletJ.GT;
import IsletJ.IsletPlus;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;
import IsletJ.StrDefs;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.gui.Toolbar;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import imgreader.DataAccess;
import imgreader.FileImgReader;
import imgreader.Reader;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.IntStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import segmentation.HSBInstances;
import segmentation.wekasampler.IsletsSampler;
import segmentation.wekasampler.RegularSampler;
import segmentation.wekasampler.Sampler;

import util.ClassifierProtocol;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Instances;

/**
 * Image and ground truth reader and pre-processor
 *
 */
public class Processor {
    //path to the old and current image folder
    private String oldPath;
    private String path;
    private String pattern;
    /**
     * dir and oldDir hold only the last name part of path and oldPath, and getNewImage compares
     * them with window titles.
     */
    private String dir;
    private String oldDir;

    /**
     * Samples the data and trains the classifier off the event thread, reading the gt field of the
     * enclosing Processor. Create it only after getGTandImg: on raw images it needs the normalizer
     * that getImg started, and on prenormalized data it uses the image passed in.
     */
    public class TrainingWorker extends SwingWorker<Void, Void> {
        IsletPlus img;
        JButton startBtn;
        List<ImagePlus> images ;
        public TrainingWorker(JButton startBtn, IsletPlus img) {
            List<ImagePlus> image = null;
            // On raw images, images receives the normalizer's result and img stays unset. With
            // prenormalized data only img is set and images stays null, which is why
            // doInBackground branches the same way.
            if( ! Parameters.prenormalized ) {
                normalizer.done();
                image = normalizer.getResult();
            } else {
                this.img = img;
            }
            this.images = image;
            this.startBtn = startBtn;

            // Resizing happens here only when it was not already done before normalization. The
            // ground truth is resized together with the images so that pixel positions stay
            // aligned for sampling.
            if( ! Parameters.resizeBeforeNormalization && Parameters.doResize ) {
                if( !Parameters.prenormalized ) {
                    resizeImages(image, gt);
                } else {
                    resizeImages(img, gt);
                }
            }
        }

        /**
         * Saves the classifier after the learning process is finished
         * @param classifier
         * @param filename
         * @throws Exception
         */
        private void saveClassifier(AbstractClassifier classifier, String filename) throws Exception {

            /** Save model **/
            File sFile = new File(filename);
            // A file name ending in .gz wraps the stream in gzip. os is reassigned, so the finally
            // block closes the outermost stream even when serialization fails.
            OutputStream os = new FileOutputStream(sFile);
            try {
                if (sFile.getName().endsWith(".gz")) {
                    os = new GZIPOutputStream(os);
                }
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(os);
                objectOutputStream.writeObject(classifier);
                objectOutputStream.flush();
                objectOutputStream.close();
            } finally {
                os.close();
            }
        }

        @Override
        protected Void doInBackground() throws Exception {
            // imgSize is the pixel count of one ground-truth slice, for example 1000 x 800 gives
            // 800000. Both samplers are sized from it and the slice count.
            int imgSize = gt.getWidth()*gt.getHeight();
            int nSlices = gt.getStackSize();
            Sampler sampler;
            // Only IsletsSampler receives the foreground and background increments; RegularSampler
            // gets just the sizes.
            if(Parameters.isletsSampler)
                sampler = new IsletsSampler(imgSize, nSlices, Parameters.fgInc, Parameters.bgInc);
            else
                sampler = new RegularSampler(imgSize, nSlices);

            Instances set;
            // The classifier protocol is written before sampling. Both branches build the same
            // kind of HSB instances, either from the single prenormalized stack or from the list
            // of normalized images.
            if( Parameters.prenormalized) {
                ClassifierProtocol.write(RunningMode.TRAINING.dirIn(), img, gt);
                set = new HSBInstances(sampler, Parameters.fgInc, Parameters.bgInc)
                    .getInstances(img, gt);
            } else {
                ClassifierProtocol.write(RunningMode.TRAINING.dirIn(), images, gt);
                set = new HSBInstances(sampler, Parameters.fgInc, Parameters.bgInc)
                    .getInstances(images, gt);
            }
            // A RandomForest with default options is trained on all sampled instances and
            // serialized to the path configured under the classifier name key.
            AbstractClassifier classifier = new RandomForest();
            classifier.buildClassifier(set);
            saveClassifier(classifier, Parameters.getPath(Key.CLASSIFIER_NAME));
            return null;
        }

        @Override
        public void done() {

            // get rethrows any failure from doInBackground, and its cause's message is shown.
            // Either way the button is restored afterwards, so a failed run can be started again.
            try {
                get();
                IJ.log("Model saved to file...");
                IJ.showMessage(StrDefs.FINISHED_T);
            } catch (InterruptedException | ExecutionException | IllegalArgumentException e) {
                IJ.error(e.getCause().getMessage());
            }
            startBtn.setText("Train");
            startBtn.setEnabled(true);
        }
    }

    //Pattern list for deleting unwanted items from image reading
    private List<String> patternEx = new ArrayList<>();
    /**
     * imgOld is an open IsletPlus window that may be reused, and img is the stack currently being
     * worked on.
     */
    private IsletPlus imgOld;
    private IsletPlus img = null;
    private ImagePlus gt;

    private RunningMode mode;
    /**
     * This is the number of images the reader found, and it is compared with the slice count of an
     * open window to decide whether to reuse it.
     */
    private int nImages;

    private GTReader gtReader;
    private RoiGetter roiGetter;

    private ImageNormalizerWorker normalizer;
    private Reader imgReader;

    /**
     * Adds the lowercased, comma-separated entries of the key's pattern to the list. For example,
     * "GT,Out" adds "gt" and "out". An empty pattern adds nothing.
     */
    private void addPattern(List<String> pattList, Key key) {
        String pattern = Parameters.getPattern(key);
        if( ! pattern.isEmpty() )
            pattList.addAll(Arrays.asList( pattern.toLowerCase().split(",") ));
    }

    public Processor(RunningMode mode) {
        this.mode = mode;
        // Each run starts from the 0/128/255 labels; getGTandImg changes them for a binary ground
        // truth.
        GT.map.put(GT.EXO, 128);
        GT.map.put(GT.ISL, 255);

        // The mode decides which configured folder and pattern are read.
        Key key = mode.dirIn();

        DataAccess data = Parameters.getData(key);
        oldPath = data.getOldPath();
        path = data.getPath();
        pattern = data.getPattern();

        addPattern(patternEx, Key.GT_DIR);
        addPattern(patternEx, Key.OUTPUT_DIR);
        addPattern(patternEx, Key.VALIDATION_DIR);

        dir = new File(path).getName();
        oldDir = new File(oldPath).getName();
        // Names that match any of the three exclusion patterns are skipped, and images are cropped
        // as configured.
        imgReader = new FileImgReader.Builder(data)
            .pattEx(patternEx)
            .getByImage(true)
            .crop(Parameters.crop)
            .build();
        nImages = imgReader.getNImages();
    }

    /**
     * Only a normalizer that getImg has started can be cancelled; before that the call does
     * nothing.
     */
    public void cancel() {
        if( normalizer != null)
            normalizer.cancel(true);
    }

    /**
     * Checks if the slice counts and folders of two images are identical
     * @param imgOld
     * @param imgReader
     * @param oldDir
     * @param dir
     * @return
     */
    private boolean isEqual(ImagePlus imgOld, Reader imgReader,
                              String oldDir, String dir) {
        // imgReader is not consulted. The result is true only when the folder names match and the
        // open stack has exactly as many slices as the reader found images.
        boolean equals = false;
        int nImagesOld = imgOld.getNSlices();
            if(dir.equals(oldDir) && nImagesOld == nImages)
                equals = true;

        return equals;
    }

    /**
     * Checks if the opened images should be loaded again
     * @return
     */
    private boolean getNewImage() {
        boolean getNew = true;
        // Only an IsletPlus window can be reused; any other image counts as none.
        imgOld = WindowManager.getCurrentImage() instanceof IsletPlus current ? current : null;

        // When the current window already has this folder's title, oldDir is set to dir so that
        // only the slice count decides. Otherwise the window titled with the previous folder name
        // is looked up. If no IsletPlus window matches, a new load is always requested.
        if( imgOld != null && imgOld.getTitle().equals(dir) ) {
            oldDir = dir;
            getNew = !isEqual(imgOld, imgReader, oldDir, dir);
        }
        else {
            imgOld = WindowManager.getImage(oldDir) instanceof IsletPlus previous ? previous : null;
            if(imgOld != null)
                getNew = !isEqual(imgOld, imgReader, oldDir, dir);
        }
        return getNew;
    }

    /**
     * Gets the image source (depending on the running mode) and return an ImagePlus image
     * @return
     */
    public ImagePlus getImg() {
        // Passing null selects the ImgReaderWorker form without ground-truth names.
        return getImg(null);
    }

    // Toggles the overlay on a left click with the hand or rectangle tool
    private MouseAdapter mouseAdapter = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            if( Toolbar.getToolId() == Toolbar.HAND || Toolbar.getToolId() == Toolbar.RECTANGLE )
            {
                switch(e.getButton()) {
                    case MouseEvent.BUTTON1:
                        // Only the left button switches the overlay. img is read at click time, so
                        // the click acts on whatever image the field holds then.
                        img.setHideOverlay( ! img.getHideOverlay());
                        break;
                }
            }

         }
    };

    /**
     * Adds the shared adapter at most once per canvas. An image with no canvas, such as one not
     * yet shown, gets no listener.
     */
    private void toggleContours(ImagePlus img) {

        ImageCanvas canvas = img.getCanvas();

        if (canvas != null) {
            MouseListener listeners[] = canvas.getMouseListeners();
            if( ! Arrays.asList(listeners).contains(mouseAdapter))
                canvas.addMouseListener(mouseAdapter);
        }
    }

    /**
     * Sets the third channel of every RGB slice to zero in place. Stack indices are 1-based, hence
     * i+1. Every slice must be a ColorProcessor or the cast fails.
     */
    public void dropBlue(IsletPlus img) {
        ImageStack stack = img.getStack();
        for(int i = 0; i < stack.size(); ++i) {
            ColorProcessor ip = (ColorProcessor) stack.getProcessor(i+1);
            ByteProcessor bp = ip.getChannel(3, null);
            bp.set(0.0);
            ip.setChannel(3, bp);
            stack.setProcessor(ip, i+1);
        }
    }

    /**
     * Replaces each slice with a float copy scaled to the range 0 to 1, for example 255 becomes
     * 1.0 and 128 becomes about 0.502.
     */
    private void normalizeRange(ImagePlus img) {

        ImageStack stack = img.getImageStack();
        ImageStack stackOut = new ImageStack(img.getWidth(), img.getHeight());

        for(int i = 0; i < stack.getSize(); ++i) {
                ImageProcessor ip = stack.getProcessor(i + 1);
                ImageProcessor fp = ip.convertToFloat();
                fp.multiply(1./255.);
                stackOut.addSlice(fp);
        }
        img.setStack(stackOut);
    }

    /***
     * Gets the image and associates mouse listeners to it
     * @return
     */
    public ImagePlus getImg(String[] gtNames) throws IllegalStateException {

        int stackSize;
        // When getNewImage decides the open window can be reused, reading is skipped entirely and
        // img becomes that window.
        if( getNewImage() ) {

            ImagePlus input = imgReader.getImage("");

            if ( input != null ) {

                // An open IsletPlus window is reused as the target so that its display is refilled
                // instead of a new window being created.
                if (imgOld != null ) {
                    img = imgOld;
                } else {
                    img = new IsletPlus();
                }
                img.setTitle(dir);

                // Images are resized at read time only if resizing must happen before
                // normalization; otherwise TrainingWorker resizes them later.
                boolean resize = Parameters.doResize && Parameters.resizeBeforeNormalization;
                ImgReaderWorker readerWorker;
                // Ground-truth slice names are passed to the reader in every mode except analysis.
                if( gtNames != null && mode != RunningMode.ANALYSIS ) {
                    readerWorker = new ImgReaderWorker(resize, imgReader, img, input, gtNames);
                } else {
                    readerWorker = new ImgReaderWorker(resize, imgReader, img, input);
                }

                readerWorker.execute();
                readerWorker.done();

                // A reader failure surfaces as an IllegalStateException. An empty stack returns
                // null before any normalizer is started.
                if( readerWorker.wasException() )
                    throw new IllegalStateException();

                img = readerWorker.getImg();

                if (img != null) {
                    img.show();
                    stackSize = img.getStack().getSize();
                    if( stackSize == 0 )
                        return null;
                }
            } else {
                IJ.showMessage("No images found\nCheck the GT pattern!");
            }
        } else {
            img = imgOld;
        }

        // Normalization starts asynchronously only for training on raw images, for a new or a
        // reused image; TrainingWorker later waits for its result.
        if (img != null && mode == RunningMode.TRAINING && !Parameters.prenormalized) {
            normalizer = new ImageNormalizerWorker(img, mode);
            if (Parameters.saveNormalized) {
                normalizer.setSavePath(Parameters.getPath(mode.dirIn()));
            }
            normalizer.execute();
        }
        return img;
    }

    /**
     * Reads the ground truth first, then loads the images matched to its slice labels, then draws
     * the ground-truth regions as an overlay. The gt field set here is what TrainingWorker and the
     * resize methods use.
     */
    public IsletPlus getGTandImg() {
        gt = getGT();
        ImageStatistics stats = gt.getStatistics();
        // A maximum of 1 means a binary ground truth: the exocrine class is dropped and islets map
        // to value 1. This changes the shared GT.map until the next Processor is made.
        if(stats.max == 1.0) {
            // binary ground truth: only islets, labelled with 1
            GT.map.remove(GT.EXO);
            GT.map.put(GT.ISL, 1);
        }
        img = (IsletPlus) getImg( gt.getStack().getSliceLabels() );
        if( img != null )
            img.addClickListener(img.mouseSwitchContours);

        // first convert roi to overlay
        if( img != null && img.getStackSize() > 0 ) {
            roisToOverlay(gt, img);
        }
        return img;
    }

    /**
     * This is valid only after getImg has started a normalizer, that is in training mode on raw
     * images; otherwise normalizer is null.
     */
    public List<ImagePlus> getNormalized() {
        return normalizer.getResult();
    }

    /**
     * Gets the ground truth image
     * @return
     */
    public ImagePlus getGT() {

        // The ground truth is resized on read under the same condition as the images, which keeps
        // both at matching sizes.
        boolean resize = Parameters.doResize && Parameters.resizeBeforeNormalization;
        gtReader = new GTReader( Parameters.getData(Key.GT_DIR), resize);
        gt = gtReader.getGT();
        return gt;

    }

    /**
     * Converts the ROIs (Java objects) from multi-layer ground truth images to overlay options
     * so that we can modify them directly on the images
     *
     * @param gt
     * @param img
     */
    public void roisToOverlay(ImagePlus gt, ImagePlus img) {
        // The image's overlay is replaced, so earlier regions are dropped. Each ground-truth slice
        // is wrapped as its own image, and its regions are added with a zero diameter threshold at
        // slice idx+1.
        Overlay overlay = new Overlay();
        img.setOverlay(overlay);
        ImageStack stack = gt.getStack();
        String[] labels = stack.getSliceLabels();
        IntStream.range(0, stack.getSize()).forEachOrdered(idx -> {
            ImagePlus tmp =
                new ImagePlus(labels[idx], stack.getProcessor(idx + 1));
                new RoiGetter(overlay, 0.0 ).
                    getIsletTable( tmp, idx +1 );
        });
    }

    /**
     * Resizes the image, slice count taken from the ground truth
     * @param img
     */
    private void resizeImg(ImagePlus img) {

        // The loop runs over the gt field's slice count. The image needs at least that many slices
        // and labels, and any slices beyond that count are left out of the new stack.
        Rectangle resized = ResizeUtils.getDims(img, true);

        ImageStack stackIn = img.getStack();
        String[] labels = stackIn.getSliceLabels();
        ImageStack stackOut = new ImageStack(resized.width, resized.height);

        for (int i = 0; i < gt.getStackSize(); ++i) {
            ImageProcessor ip = stackIn.getProcessor(i + 1);
            // Nearest-neighbour interpolation keeps ground-truth label values exact instead of
            // blending neighbouring labels.
            ip.setInterpolationMethod(ImageProcessor.NEAREST_NEIGHBOR);
            stackOut.addSlice(ip.resize(resized.width, resized.height));
            stackOut.setSliceLabel(labels[i], i+1);
        }
        img.setStack(stackOut);
    }

    private void resizeImages(ImagePlus image, ImagePlus gt) {
        // The slice count inside resizeImg comes from the gt field, not from this parameter, and
        // resizing leaves that count unchanged.
        resizeImg(gt);
        resizeImg(image);
    }

    /**
     * Resizes the ground truth and the input images to the ground truth dimensions
     * @param image
     * @param gt
     */
    private void resizeImages(List<ImagePlus> image, ImagePlus gt) {

        Iterator<ImagePlus> it = image.iterator();

        // The target size is taken before the ground truth itself is resized, and every image is
        // brought to that size.
        Rectangle resized = ResizeUtils.getDims(gt, true);
        resizeImg(gt);

        while( it.hasNext() ) {

            ImagePlus singleImg = it.next();
            // A 24-bit image is resized channel by channel into a new ColorProcessor. Any other
            // image is treated as a stack whose first three slices are the channels.
            if (singleImg.getBitDepth() == 24) {
                ColorProcessor cp1 = (ColorProcessor) singleImg.getProcessor();
                ColorProcessor cp2 = new ColorProcessor(resized.width, resized.height);
                for (int ch = 0; ch < 3; ++ch) {
                    ImageProcessor ip = cp1.getChannel(ch + 1, null);
                    ip.setInterpolationMethod(ImageProcessor.NEAREST_NEIGHBOR);
                    cp2.setChannel(ch + 1, (ByteProcessor) ip.resize(resized.width, resized.height));
                }
                singleImg.setProcessor(cp2);
            } else {
                ImageStack stack = singleImg.getStack();
                ImageStack resizedStack = new ImageStack(resized.width, resized.height);
                for (int ch = 0; ch < 3; ++ch) {
                    ImageProcessor ip = stack.getProcessor(ch + 1);
                    ip.setInterpolationMethod(ImageProcessor.NEAREST_NEIGHBOR);
                    resizedStack.addSlice(ip.resize(resized.width, resized.height));
                }
                singleImg.setStack(resizedStack);
            }
        }
    }
}
