/*
 * Measures purity for each slice of the input folder and records the results. Each slice is
 * optionally normalized and clustered with Purity, and its score goes into a table, a CSV file, a
 * chart and a text label on the image overlay. run loads the image and writes the CSV header on
 * the calling thread, then PWorker handles the slices in order in the background. For every slice,
 * cluster images and assignments are saved, and islet outlines from the clusters join the same
 * overlay as the label.
 */
package inputprocessor;

import IsletJ.ExtTable;
import IsletJ.IsletPlus;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;

import charts.PurityChart;

import corrector.bgcorrector.SvihlikCorrector;
import corrector.colorcorrector.ColorCorrector;

import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import imgreader.PatternList;

import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import segmentation.Purity;

import util.ImageWriter;
import util.PurityCSV;
import util.RGB2Img;

public class PurityProcessor  {

    private class PWorker extends SwingWorker<Void, Void> {

        /**
         * Adds one table row per slice, labelled with the slice's image name.
         */
        private void addValue(ExtTable ptable, double purity) {
            // This assumes that the table size after incrementing equals the 1-based slice number,
            // so the first call labels row 1 with the label of slice 1.
            ptable.incrementCounter();
            ptable.addLabel( img.getStack().getSliceLabel( ptable.size() ));
            ptable.addValue( "Purity", purity );
        }

        private int width;
        private int height;

        /**
         * Positions are fractions of the image size, so 0.05 on an image 2000 pixels wide gives x
         * = 100. The font set here is global to TextRoi, so later text labels also use size 36.
         */
        private Roi getLabel(double purity, double xPos, double yPos) {

            int x = (int)Math.round(xPos*width);
            int y = (int)Math.round(yPos*height);

            String str = String.format("Purity: %f", purity);

            String  font = TextRoi.getFont();
            int fontSize = 36;
            int fontStyle = TextRoi.getStyle();

            TextRoi.setFont(font, fontSize, fontStyle);
            TextRoi label =  new TextRoi(x,y,str);
            label.setJustification( TextRoi.LEFT );
            return label;
        }

        @Override
        protected Void doInBackground() throws Exception {
            width = img.getWidth();
            height = img.getHeight();
            ImageStack stackIn = img.getStack();

            Overlay overlay = new Overlay();
            img.setOverlay(overlay);
            ExtTable ptable = new ExtTable();
            PurityChart chart = new PurityChart();

            // Cancellation is checked only between slices, so a slice that has started runs to
            // completion.
            for(int idx = 0; idx < nSlices && ! isCancelled(); ++ idx) {

                String sliceLabel = stackIn.getSliceLabel(idx + 1);
                IJ.showStatus("Processing " + sliceLabel);

                ImageProcessor ip = stackIn.getProcessor( idx+1 );

                ImagePlus input = new ImagePlus( sliceLabel, ip);
                ImagePlus normalized;

                // A new normalizer is built for each slice. When display is enabled, the
                // normalized slice replaces the input slice as RGB, and a non-colour result is
                // first converted from its stack.
                if( ! Parameters.prenormalized ) {

                    IsletNormalizer normalizer = new IsletNormalizer(new SvihlikCorrector(), new ColorCorrector());

                    if (Parameters.saveNormalized) {
                        normalizer.setSavePath(Parameters.getPath(mode.dirIn()));
                    }

                    normalized = normalizer.getNormalized(input);
                    if (Parameters.showNormalized) {
                        ImageProcessor ipRGB = null;
                        if (!(normalized.getProcessor() instanceof ColorProcessor)) {
                            ImageStack stack = normalized.getStack();
                            ipRGB = RGB2Img.stack2color(stack);
                        } else {
                            ipRGB = normalized.getProcessor();
                        }

                        stackIn.setProcessor(ipRGB, idx + 1);
                        input.setStack(stackIn);

                    }
                } else {
                    normalized = input;
                }

                Purity clusterer = new Purity(normalized);

                // Assignments, the CSV row and the cluster image are written for each slice as it
                // is done, not once at the end.
                ClusterSaver.saveImage(clusterer.getAssignments(),
                    Parameters.getPath(mode.dirIn()),
                    "clusters");

                ImagePlus clusters = clusterer.getClusters();
                double purity = clusterer.getPurity();
                addValue(ptable, purity);

                PurityCSV.saveData(normalized.getTitle(), ptable, csvFilename);

                ImageWriter.saveImage(clusters, Key.OUTPUT_DIR, "pur");

                Roi label = getLabel(purity, 0.05, 0.05);
                label.setPosition(idx+1);
                overlay.add(label);
                // Islet outlines found in the cluster image are added to the overlay with the
                // configured diameter threshold, at slice idx+1.
                RoiGetter roiGetter = new RoiGetter(overlay, Parameters.thrDiam);
                roiGetter.getIsletTable(clusters, idx + 1);
                // The chart is updated on the event thread; this slice waits for it.
                SwingUtilities.invokeAndWait(() -> {
                    chartFrame = chart.getChart(ptable, "Purity");
                    chartFrame.setVisible(true);

                    if( WindowManager.getWindow( "Purity" ) == null) {
                        WindowManager.addWindow(chartFrame);
                    }
                });
            }
            return null;
        }

        @Override
        protected void done() {
            // A failure on any slice ends the run: the cause's message is shown and the button is
            // re-enabled instead of being marked finished.
            try {
                get();
                startBtn.finished(mode);
            } catch(InterruptedException | ExecutionException e) {
                IJ.error(e.getCause().getMessage());
                startBtn.enable(mode);
            }
        }

    }

    private final RunningMode mode = RunningMode.PURITY;
    private StartButton startBtn;
    String csvFilename;

    public IsletPlus img;
    private int nSlices;

    JFrame chartFrame;

    public PurityProcessor(StartButton startBtn) {
        this.startBtn = startBtn;
    }

    public void run() {

        // Showing the freshly read image first lets Processor.getImg take it as the current window
        // if the title and slice count match; otherwise getImg loads the images itself.
        Processor processor = new Processor(mode);

        try {
            ImageReader reader = new ImageReader(Parameters.getData(mode.dirIn()),
                new PatternList(Key.GT_DIR, Key.OUTPUT_DIR, Key.VALIDATION_DIR),
                Parameters.crop);

            img = (IsletPlus) reader.getImg();
            img.show();
            img = (IsletPlus) processor.getImg();
            if( img != null )
                img.addClickListener(img.mouseSwitchContours);

        } catch(Exception e) {
            // Any exception while loading, or finding no image, re-enables the button and returns
            // before the worker starts.
            startBtn.enable(mode);
            IJ.error(e.toString());
            return;
        }

        if( img == null ) {
            startBtn.enable(mode);
            IJ.error("No images found");
            return;
        }

        // The slice count is fixed here, so the worker handles exactly the slices present at this
        // point.
        nSlices = img.getNSlices();
        csvFilename = PurityCSV.writeHeader();

        PWorker worker = new PWorker();
        worker.execute();
    }
}
