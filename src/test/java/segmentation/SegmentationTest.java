/*
 * Tests AVSegmenter graph-cut segmentation of a noisy disc probability map, with and without an
 * RGB edge image. Also tests both KMeans implementations on a two-colour image given as packed RGB
 * and as float R, G, B slices.
 */
package segmentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.Random;

import org.junit.jupiter.api.Test;

import segmentation.kmeans.KMCommonsMath;
import segmentation.kmeans.KMWeka;
import segmentation.kmeans.KMeans;

class SegmentationTest {

    static final int N = 64;

    static boolean disc(int x, int y) {
        // The disc has radius 16 and is centred on the 64 × 64 image.
        return Math.hypot(x - 32, y - 32) < 16;
    }

    // disc at 0.8, background at 0.2, noise so strong that a pixel-wise threshold misses ~16%
    static ImagePlus probmap() {
        // The fixed seed makes the noise, and so the count of wrong pixels, the same on every run.
        Random rnd = new Random(1);
        FloatProcessor fp = new FloatProcessor(N, N);
        for (int y = 0; y < N; y++)
            for (int x = 0; x < N; x++)
                fp.setf(x, y, (float) Math.min(1, Math.max(0, (disc(x, y) ? 0.8 : 0.2) + 0.3 * rnd.nextGaussian())));
        return new ImagePlus("prob", fp);
    }

    static void assertDisc(ImagePlus seg) {
        assertEquals("prob", seg.getTitle());
        ImageProcessor ip = seg.getProcessor();
        int wrong = 0;
        for (int y = 0; y < N; y++)
            for (int x = 0; x < N; x++)
                if ((ip.get(x, y) == 255) != disc(x, y))
                    wrong++;
        // Allows fewer than 4096/50 = 81 wrong pixels (integer division), far below the roughly
        // 16% a plain threshold would miss.
        assertTrue(wrong < N * N / 50, wrong + " pixels wrong");
    }

    @Test
    void graphCutRecoversDisc() {
        assertDisc(new AVSegmenter(1f, 0.5f, 0f).apply(probmap()));
    }

    @Test
    void graphCutWithEdgesRecoversDisc() {
        // The disc and background colours differ sharply, so the colour step lies exactly on the
        // disc rim.
        ColorProcessor cp = new ColorProcessor(N, N);
        for (int y = 0; y < N; y++)
            for (int x = 0; x < N; x++)
                cp.set(x, y, disc(x, y) ? 0xc03020 : 0xf0e8e0);
        // this Potts weight wipes out the disc unless the edges weaken it along the rim
        assertDisc(new AVSegmenter(1f, 4f, 5f).apply(probmap(), new ImagePlus("input", cp)));
    }

    @Test
    void kmeansSeparatesTwoColours() throws Exception {
        ColorProcessor cp = new ColorProcessor(8, 8);
        ImageStack stack = new ImageStack(8, 8);
        float[][] rgb = new float[3][64];
        for (int i = 0; i < 64; i++) {
            boolean red = i % 8 < 4;
            cp.set(i, red ? 0xc03020 : 0x2040c0);
            // The float slices hold about the same colours as the packed ones: 0xc0/256 = 0.75,
            // 0x30/256 ≈ 0.19 and 0x20/256 = 0.125.
            rgb[0][i] = red ? 0.75f : 0.125f;
            rgb[1][i] = red ? 0.19f : 0.25f;
            rgb[2][i] = red ? 0.125f : 0.75f;
        }
        for (float[] c : rgb)
            stack.addSlice(new FloatProcessor(8, 8, c));
        for (KMeans km : new KMeans[]{new KMWeka(), new KMCommonsMath()})
            for (ImagePlus img : new ImagePlus[]{new ImagePlus("rgb", cp), new ImagePlus("stack", stack)}) {
                int[] a = km.kmeans(img, 2, 10);
                // Cluster numbers are arbitrary, so columns 0 (red) and 4 (blue) serve as
                // references and must differ.
                assertNotEquals(a[0], a[4]);
                for (int i = 0; i < 64; i++)
                    assertEquals(i % 8 < 4 ? a[0] : a[4], a[i]);
            }
    }
}
