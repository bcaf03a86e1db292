/*
 * Tests training from image and GT folders: loading the pairs, running the TrainingWorker, the
 * written protocol and model, the samplers' step rules, and how HSBInstances labels pixels. islets
 * builds the synthetic image and GT pairs used here and by PurityTest.
 */
package inputprocessor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IsletJ.GT;
import IsletJ.IsletPlus;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;

import corrector.bgcorrector.SvihlikCorrector;
import corrector.colorcorrector.ColorCorrector;

import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import segmentation.HSBInstances;
import segmentation.wekasampler.IsletsSampler;
import segmentation.wekasampler.RegularSampler;

import weka.classifiers.Classifier;
import weka.core.Instances;

class TrainingTest {

    /**
     * A pale image with red islet discs at the given centres (radius 15), and its ground truth
     */
    static ImagePlus[] islets(String name, int... centres) {
        // Image and GT share a size of 120 × 90 and the same disc ROIs, so every red pixel is 255
        // in the GT; centres are given as x, y pairs.
        ColorProcessor cp = new ColorProcessor(120, 90);
        cp.setColor(new java.awt.Color(235, 228, 220));
        cp.fill();
        ByteProcessor gt = new ByteProcessor(120, 90);
        gt.setValue(255);
        cp.setColor(new java.awt.Color(190, 70, 60));
        for(int i = 0; i < centres.length; i += 2) {
            OvalRoi disc = new OvalRoi(centres[i] - 15, centres[i + 1] - 15, 30, 30);
            cp.fill(disc);
            gt.fill(disc);
        }
        return new ImagePlus[]{new ImagePlus(name + ".png", cp), new ImagePlus(name + "_gt.png", gt)};
    }

    @Test
    void trainingSavesAModelThatFindsIslets(@TempDir Path dir) throws Exception {
        // a1 has two discs and a2 has one, hence at least three ROIs in the overlay.
        for(ImagePlus[] pair : new ImagePlus[][]{islets("a1", 30, 30, 90, 60), islets("a2", 60, 45)})
            for(ImagePlus imp : pair)
                IJ.save(imp, dir.resolve(imp.getTitle()).toString());
        Parameters.getData(Key.TRAINING_DIR).setPath(dir.toString());
        Parameters.getData(Key.GT_DIR).setPath(dir.toString());
        Parameters.getData(Key.CLASSIFIER_NAME).setPath(dir.resolve("islets.model.gz").toString());

        // as the start runs it, first with a plain image in front; the second training reuses the
        // open stack window
        for(int run = 0; run < 2; ++run) {
            // On the first run an unrelated image is in front, so getGTandImg must not take the
            // active image as the training stack.
            if(run == 0)
                new ImagePlus("plain", new ColorProcessor(8, 8)).show();
            Processor p = new Processor(RunningMode.TRAINING);
            IsletPlus img = p.getGTandImg();
            assertEquals(2, img.getStackSize());
            assertEquals("a1.png", img.getStack().getSliceLabel(1));
            assertTrue(img.getOverlay().size() >= 3);
            Processor.TrainingWorker worker = p.new TrainingWorker(new StartButton(RunningMode.TRAINING), img);
            worker.execute();
            // get waits for the background training to end and rethrows any failure it hit.
            worker.get();
        }

        assertTrue(Files.readString(dir.resolve("classifier_protocol.txt")).contains("Image: a2.png\tGT: a2_gt.png"));
        Classifier model;
        // The model is a gzip-compressed serialized Weka Classifier stored at the CLASSIFIER_NAME
        // path.
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(
                new FileInputStream(dir.resolve("islets.model.gz").toFile())))) {
            model = (Classifier) in.readObject();
        }
        ImagePlus[] test = islets("b", 50, 50);
        ImagePlus normalized = new IsletNormalizer(new SvihlikCorrector(), new ColorCorrector()).getNormalized(test[0]);
        // RegularSampler(1, 1) has step 1, so every pixel becomes an instance, and instance index
        // y × 120 + x is pixel (x, y).
        Instances set = new HSBInstances(new RegularSampler(1, 1), 1, 1).getInstances(List.of(normalized), test[1]);
        // pixel (50, 50) is in the islet, pixel (5, 5) in the background
        assertEquals(set.get(50 * 120 + 50).classValue(), model.classifyInstance(set.get(50 * 120 + 50)));
        assertEquals(set.get(5 * 120 + 5).classValue(), model.classifyInstance(set.get(5 * 120 + 5)));
        // Requires the two pixels to have different classes, so a model that always predicts one
        // class cannot pass.
        assertTrue(set.get(50 * 120 + 50).classValue() != set.get(5 * 120 + 5).classValue());
    }

    @Test
    void trainingWithoutGroundTruthStops(@TempDir Path dir) {
        Parameters.getData(Key.TRAINING_DIR).setPath(dir.toString());
        Parameters.getData(Key.GT_DIR).setPath(dir.toString());
        // A folder without GT must raise IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new Processor(RunningMode.TRAINING).getGTandImg());
    }

    @Test
    void samplersTakeTheirSteps() {
        // In the scaled case, factor = ceil(100 × 20000 / 2 / 200000) = 5, giving steps 10 and 50:
        // the 20 islet pixels keep counts 0 and 10, and the 80 others keep counts 0 and 50.
        ByteProcessor gt = new ByteProcessor(10, 10);
        gt.setRoi(0, 0, 10, 2);
        gt.setValue(GT.map.get(GT.ISL));
        gt.fill();
        // 20 islet pixels every 2nd, 80 others every 10th
        assertEquals(10 + 8, new IsletsSampler(100, 1, 2, 10).getSamples(gt).length);
        // five times more pixels than RegularSampler.MAX_SAMPLES: both steps grow five times
        assertEquals(2 + 2, new IsletsSampler(100, RegularSampler.MAX_SAMPLES / 10, 2, 10).getSamples(gt).length);
        // Step max(1, ceil(3/200000)) = 1 keeps every index.
        assertArrayEquals(new int[]{0, 1, 2}, new RegularSampler(3, 1).getSamples(new ByteProcessor(3, 1)));
        // Step ceil(100 × 100000 / 200000) = 50, so only indices 0 and 50 are kept.
        assertEquals(2, new RegularSampler(100, RegularSampler.MAX_SAMPLES / 2).getSamples(gt).length);
    }

    @Test
    void instancesTakeTheirClassFromTheGroundTruth() {
        ImagePlus[] pair = islets("c", 60, 45);
        ((ByteProcessor) pair[1].getProcessor()).set(0, 0, 7); // no class: left out
        // Pixel (0, 0) holds 7, which the test expects to match no class, so it is left out and
        // every later instance index shifts down by one: the disc centre (60, 45) is at 45 × 120 +
        // 60 - 1, and instance 0 is pixel (1, 0).
        Instances set = new HSBInstances(new RegularSampler(1, 1), 1, 1)
            .getInstances(List.of(pair[0]), pair[1]);
        assertEquals(120 * 90 - 1, set.size());
        assertEquals(3, set.classIndex());
        assertEquals("ISL", set.get(45 * 120 + 60 - 1).stringValue(3));
        assertEquals("BG", set.get(0).stringValue(3));
        // For the pale colour (235, 228, 220), saturation is (235 - 220)/235.
        assertEquals(1 - 220 / 235.0, set.get(0).value(1), 1e-6); // saturation
    }
}
