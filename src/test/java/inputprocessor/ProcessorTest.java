/*
 * Checks that Processor.dropBlue clears the blue channel of every slice of a two-slice RGB stack
 * while keeping red and green.
 */
package inputprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import IsletJ.IsletPlus;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;

import ij.ImageStack;
import ij.process.ColorProcessor;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessorTest {

    @Test
    void dropBlueZeroesBlueOfEverySlice(@TempDir Path dir) {
        // The analysis folder points at a temporary directory for this test.
        Parameters.getData(Key.ANALYSIS_DIR).setPath(dir.toString());
        ImageStack stack = new ImageStack(4, 4);
        for (int i = 0; i < 2; i++) {
            ColorProcessor cp = new ColorProcessor(4, 4);
            // 0x102030 has red 0x10, green 0x20 and blue 0x30; the expected 0x102000 keeps red and
            // green and zeroes blue.
            cp.setColor(0x102030);
            cp.fill();
            stack.addSlice(cp);
        }
        IsletPlus img = new IsletPlus();
        img.setStack(stack);
        new Processor(RunningMode.ANALYSIS).dropBlue(img);
        for (int i = 1; i <= 2; i++)
            assertEquals(0x102000, img.getStack().getProcessor(i).get(2, 2) & 0xffffff);
    }
}
