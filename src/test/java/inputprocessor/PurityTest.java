/*
 * Tests the purity workflow end to end on synthetic images, its handling of an empty input folder,
 * and how IsletsTable marks narrow islets invalid.
 */
package inputprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IsletJ.IsletsTable;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;

import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PurityTest {

    /**
     * Pale background with an islet band (G/R 0.5) and an exocrine band (G/R 0.8) of the given
     * widths, with some noise
     */
    static ImagePlus sample(String name, int isletWidth, int exoWidth) {
        ColorProcessor cp = new ColorProcessor(160, 120);
        // A fixed seed keeps the noise, and with it the expected purity, the same on every run.
        Random random = new Random(1);
        for(int y = 0; y < 120; ++y)
            for(int x = 0; x < 160; ++x) {
                Color c = x >= 20 && x < 20 + isletWidth ? new Color(200, 100, 95)
                    : x >= 100 && x < 100 + exoWidth ? new Color(225, 180, 170) : new Color(238, 232, 226);
                // The same offset of -3..3 is added to all three channels, so the G/R ratio of
                // each band barely changes.
                int n = random.nextInt(7) - 3;
                cp.set(x, y, new Color(c.getRed() + n, c.getGreen() + n, c.getBlue() + n).getRGB());
            }
        return new ImagePlus(name, cp);
    }

    @Test
    void purityOfEachImageGoesToTheCsv(@TempDir Path dir) throws Exception {
        // after a training on a 0/1 ground truth in the same session
        Path train = Files.createDirectory(dir.resolve("train"));
        ImagePlus[] pair = TrainingTest.islets("t", 60, 45);
        // The saved GT is scaled from 0/255 to 0/1.
        pair[1].getProcessor().multiply(1 / 255.0);
        IJ.save(pair[0], train.resolve("t.png").toString());
        IJ.save(pair[1], train.resolve("t_gt.png").toString());
        Parameters.getData(Key.TRAINING_DIR).setPath(train.toString());
        Parameters.getData(Key.GT_DIR).setPath(train.toString());
        // Loads the training image and GT pair from the folders set just above.
        new Processor(RunningMode.TRAINING).getGTandImg();

        Path in = Files.createDirectory(dir.resolve("samples"));
        IJ.save(sample("s1", 24, 8), in.resolve("s1.png").toString());
        IJ.save(sample("s2", 8, 12), in.resolve("s2.png").toString());
        Parameters.getData(Key.PURITY_DIR).setPath(in.toString());
        Parameters.getData(Key.OUTPUT_DIR).setPath(dir.toString());
        Parameters.thrDiam = 5;

        StartButton button = new StartButton(RunningMode.PURITY);
        button.setEnabled(false);
        PurityProcessor processor = new PurityProcessor(button);
        processor.run();
        // The button is disabled before the run and re-enabled when processing ends, so this loop
        // polls for at most 600 × 100 ms = 60 s.
        for(int i = 0; i < 600 && ! button.isEnabled(); ++i)
            Thread.sleep(100);

        List<String> csv = Files.readAllLines(dir.resolve("purity.csv"));
        assertEquals("Image,Purity", csv.get(0));
        assertEquals("s1.png", csv.get(1).split(",")[0]);
        // Purity is expected to be islet width over islet plus exocrine width: 24/(24 + 8) = 0.75
        // for s1 and 8/(8 + 12) = 0.4 for s2.
        assertEquals(24 / 32.0, Double.parseDouble(csv.get(1).split(",")[1]), 0.03);
        assertEquals(8 / 20.0, Double.parseDouble(csv.get(2).split(",")[1]), 0.03);
        assertEquals("samples", processor.img.getTitle());
        // The _pur image goes to the output folder and the _clusters image to the input folder.
        assertTrue(Files.exists(dir.resolve("s2_pur.png")));
        assertTrue(Files.exists(in.resolve("s2_clusters.png")));
    }

    @Test
    void emptyFolderEndsWithAnEnabledButton(@TempDir Path dir) {
        Parameters.getData(Key.PURITY_DIR).setPath(dir.toString());
        StartButton button = new StartButton(RunningMode.PURITY);
        button.setEnabled(false);
        PurityProcessor processor = new PurityProcessor(button);
        // With no images, the run must finish without being awaited, re-enable the button and
        // leave img null.
        processor.run();
        assertTrue(button.isEnabled());
        assertNull(processor.img);
    }

    @Test
    void narrowIsletsAreNotValid() {
        IsletsTable table = new IsletsTable();
        // Builds two rows with minor axes 4 and 12, both marked valid at first; a threshold of 10
        // must invalidate only the first.
        for(double minor : new double[]{4, 12}) {
            table.incrementCounter();
            table.addValue("Minor", minor);
            table.addValue(IsletsTable.RT_VALID, 1);
        }
        table.setThreshold(10);
        assertEquals(List.of(false, true), table.getValidIslets().collect(Collectors.toList()));
        // setThreshold also rewrites the stored valid flag of the narrow row to 0.
        assertEquals(0, table.getValue(IsletsTable.RT_VALID, 0));
        assertFalse(table.getValidIslets().findFirst().get());
    }
}
