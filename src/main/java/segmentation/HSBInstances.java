/*
 * Builds a Weka training set with one instance per sampled pixel: hue, saturation and brightness
 * as numeric attributes, and the ground-truth class as a nominal fourth attribute. Both
 * getInstances overloads pass image and GT slice pairs to add. add asks the Sampler for pixel
 * indices and appends one instance per pixel. The constructor creates the Instances object once,
 * so every call appends to and returns that same set.
 */
package segmentation;

import IsletJ.GT;
import IsletJ.IsletPlus;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import segmentation.wekasampler.Sampler;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

/**
 * Hue, saturation and brightness of the sampled pixels, with their ground-truth class
 */
public class HSBInstances {

    private final Sampler sampler;
    /**
     * Names of the GT keys in GT.map's key order; a name's position in this list is the class
     * value stored in each instance.
     */
    private final List<String> classes = new ArrayList<>();
    private final Instances set;

    public HSBInstances(Sampler sampler, int fgInc, int bgInc) {
        this.sampler = sampler;
        ArrayList<Attribute> attributes = new ArrayList<>();
        attributes.add(new Attribute("H"));
        attributes.add(new Attribute("S"));
        attributes.add(new Attribute("B"));
        for(GT key : GT.map.keySet())
            classes.add(key.name());
        attributes.add(new Attribute("class", classes));
        set = new Instances("HSB", attributes, 0);
        // Index 3 is the class attribute, which comes after H, S and B.
        set.setClassIndex(3);
    }

    /**
     * Slice i of the RGB stack pairs with GT slice i
     */
    public Instances getInstances(IsletPlus img, ImagePlus gt) {
        ImageStack stack = img.getStack();
        // Each slice is wrapped in its own ImagePlus, so add sees a single image, and RGB slices
        // take the ColorProcessor path.
        for(int i = 0; i < stack.getSize(); ++i)
            add(new ImagePlus("", stack.getProcessor(i + 1)), gt.getStack().getProcessor(i + 1));
        return set;
    }

    /**
     * Image i (RGB, or three R, G, B float slices in 0..1) pairs with GT slice i+1
     */
    public Instances getInstances(List<ImagePlus> images, ImagePlus gt) {
        for(int i = 0; i < images.size(); ++i)
            add(images.get(i), gt.getStack().getProcessor(i + 1));
        return set;
    }

    private void add(ImagePlus img, ImageProcessor gt) {
        ImageProcessor ip = img.getProcessor();
        ImageStack rgb = img.getStack();
        // A null value marks a packed RGB image; otherwise the first three stack slices are read
        // directly as float R, G and B arrays, indexed like the GT pixels.
        float[][] channels = ip instanceof ColorProcessor ? null : new float[][]{
            (float[]) rgb.getPixels(1), (float[]) rgb.getPixels(2), (float[]) rgb.getPixels(3)};
        for(int idx : sampler.getSamples(gt)) {
            int label = classOf(gt.get(idx));
            // Pixels whose GT value matches no class are skipped.
            if( label < 0 )
                continue;
            double[] hsb;
            if( channels == null ) {
                int c = ip.get(idx);
                // Unpacks 0xRRGGBB; for example, (235, 228, 220) gives saturation (235 - 220)/235
                // and brightness 235/255.
                float[] f = Color.RGBtoHSB((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff, null);
                hsb = new double[]{f[0], f[1], f[2]};
            } else {
                hsb = RGBtoHSB.convert(channels[0][idx], channels[1][idx], channels[2][idx]);
            }
            // Each instance has weight 1, and its class is stored as the index into classes.
            set.add(new DenseInstance(1.0, new double[]{hsb[0], hsb[1], hsb[2], label}));
        }
    }

    /**
     * Index of the class whose label value is v; -1 for none
     */
    private int classOf(int v) {
        // Finds the GT key whose label value equals v and returns that key's position in classes.
        for(Map.Entry<GT, Integer> e : GT.map.entrySet())
            if( e.getValue() == v )
                return classes.indexOf(e.getKey().name());
        return -1;
    }
}
