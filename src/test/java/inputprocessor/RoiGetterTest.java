/*
 * Checks that RoiGetter with a width threshold of 10 keeps the 30-pixel islet disc of a binary GT
 * image and drops a 4-pixel-wide bar.
 */
package inputprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import IsletJ.GT;

import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import org.junit.jupiter.api.Test;

class RoiGetterTest {

    @Test
    void filteredImageKeepsOnlyWideIslets() {
        ByteProcessor bp = new ByteProcessor(100, 100);
        bp.setValue(GT.map.get(GT.ISL));
        bp.fill(new OvalRoi(10, 10, 30, 30)); // 30 px wide
        bp.setRoi(70, 10, 4, 60);             // 4 px wide
        bp.fill();
        bp.resetRoi();
        ImageProcessor out = new RoiGetter(new Overlay(), 10).getFilteredImage(new ImagePlus("bin", bp));
        // The output stays 255 inside the disc and is 0 inside the bar and on empty background.
        assertEquals(255, out.get(25, 25));
        assertEquals(0, out.get(71, 40));
        assertEquals(0, out.get(50, 50));
    }
}
