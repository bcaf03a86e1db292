/*
 * Turns a labelled image into regions. For each label value in GT.map it thresholds exactly that
 * value and runs ImageJ's particle analyzer into a private ROI manager. Regions that the islet
 * table marks invalid for the diameter threshold are dropped, and the rest are added to the shared
 * overlay in the label's colour. Only the islet label yields a measurement table. getFilteredImage
 * uses the same steps to paint the surviving islets white into a new mask.
 */
package inputprocessor;

import IsletJ.ExtTable;
import IsletJ.GT;
import IsletJ.IsletsTable;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Measurements;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class RoiGetter {

    private Overlay overlay;
    private int sliceIdx = 0;
    private double thrDiam;
    private int options;
    private int measurements;
    private RoiManager manager;
    /**
     * manager and pa are replaced on every analyze call. filterRois relies on the ROI order in
     * manager matching the row order of the table.
     */
    private ParticleAnalyzer pa;

    public RoiGetter(Overlay overlay, double thrDiam) {

        this.overlay = overlay;
        this.thrDiam = thrDiam;
        // particle analyzer option and measurement bit flags
        this.options = ParticleAnalyzer.ADD_TO_MANAGER | ParticleAnalyzer.INCLUDE_HOLES
            | ParticleAnalyzer.SHOW_NONE;
        measurements = Measurements.AREA | Measurements.ELLIPSE;

    }

    /**
     * Keeps the ROI at index i only when row i is valid after the threshold is applied. For
     * example, the flags true, false, true keep rois[0] and rois[2].
     */
    private Stream<Roi> filterRois(Roi[] rois, IsletsTable rt, double thrDiam, int rtCnt) {

        rt.setThreshold(thrDiam);

        List<Boolean> valid = rt.getValidIslets().collect(Collectors.toList());

        return IntStream.range(0, valid.size()).filter(e -> valid.get(e)).mapToObj(e -> rois[e]);
    }

    private boolean analyze(ImagePlus img, GT key, IsletsTable rt) {

        ImageProcessor ip = img.getProcessor();

        // Thresholding from level to level selects only pixels equal to that label, for example
        // 128 for the exocrine class with the default map.
        int level = GT.map.get( key );
        ip.setThreshold(level, level, ImageProcessor.NO_LUT_UPDATE);
        manager = new RoiManager(false);
        manager.reset();

        // Measurements go into rt, covering area and ellipse fit for particles of any size.
        Analyzer.setResultsTable(rt);
        pa = new ParticleAnalyzer(options, measurements,
                rt, 0.0, Double.MAX_VALUE);
        ParticleAnalyzer.setRoiManager(manager);
        return pa.analyze(img, ip);
    }

    private Optional<IsletsTable> analyzer(ImagePlus img, GT key, int sliceNo) {

        IsletsTable rt = new IsletsTable();
        if( analyze(img, key, rt) ) {

            // Every row is labelled with the image title and marked valid before the diameter
            // filter runs.
            for(int i = 0; i < rt.getCounter(); ++i) {
                rt.setLabel(img.getTitle(), i);
                rt.setValue( ExtTable.RT_VALID, i, 1.0);
            }

            Roi[] rois = manager.getRoisAsArray();

            Stream<Roi> validRois = filterRois(rois, rt, thrDiam, 0);
            Color c = GT.color.get(key);

            validRois.forEach( e -> {
                e.setStrokeColor(c);
                e.setPosition(sliceNo);
                e.enableSubPixelResolution();
                overlay.add(e);
            });
            manager.reset();
        }

        // Outlines are added for every label, but only the islet table is returned.
        return key == GT.ISL ? Optional.of(rt) : Optional.empty();
    }

    public IsletsTable getIsletTable(ImagePlus binimg, int sliceIdx) {

        // Background is skipped. When the islet key is present exactly one table remains. Without
        // that key the stream is empty and the outer get() throws NoSuchElementException.
        Set<GT> gtKeys = GT.map.keySet();
        IsletsTable rt = gtKeys.stream().
            filter( key -> key != GT.BG ).
                map(  key -> analyzer(binimg, key, sliceIdx) ).
                    filter( table -> table.isPresent() ).
                        reduce( (a, b) -> {throw new IllegalStateException("Multiple tables");}).
                            get().
                                orElse(null);
        return rt;
    }

    /**
     * Only islet regions are painted, using the same diameter filter. The mask is black everywhere
     * else, and all black if the analysis fails.
     */
    public ImageProcessor getFilteredImage(ImagePlus binimg) {

        IsletsTable rt = new IsletsTable();

        ImageProcessor ipOut = new ByteProcessor(binimg.getWidth(), binimg.getHeight());
        if( analyze(binimg, GT.ISL, rt) ) {

            for(int i = 0; i < rt.getCounter(); ++i)
                rt.setValue( ExtTable.RT_VALID, i, 1.0);
            ipOut.setColor(Color.WHITE);

            Roi[] rois = manager.getRoisAsArray();
            Stream<Roi> validRois = filterRois(rois, rt, thrDiam, 0);

            validRois.forEach( e -> ipOut.fill(e) );
            manager.reset();
        }

        return ipOut;
    }
}
