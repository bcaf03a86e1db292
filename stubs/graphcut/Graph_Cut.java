package graphcut;

// Stand-in for the Graph_Cut plug-in (package graphcut), which no registry here serves:
// the one call GCSegmenter makes, a min-cut with JGraphT's max-flow.

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import org.jgrapht.alg.flow.PushRelabelMFImpl;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleWeightedGraph;

import java.util.Set;

public class Graph_Cut<T> {

    /**
     * Binary segmentation of a probability map (8-bit 0..255 or float 0..1): each pixel pays
     * dataWeight*(1-p) as foreground and dataWeight*p as background, and 4-neighbours in
     * different classes pay pottsWeight*exp(-edgeWeight*e), e the larger edge value (0..1) of
     * the two. Returns an 8-bit image, 255 = foreground.
     */
    public ImagePlus processSingleChannelImage(ImagePlus img, ImagePlus edges,
            float dataWeight, float pottsWeight, float edgeWeight) {
        int w = img.getWidth();
        int h = img.getHeight();
        int n = w * h;
        float[] p = values(img);
        float[] e = edges == null ? new float[n] : values(edges);

        SimpleWeightedGraph<Integer, DefaultWeightedEdge> g =
            new SimpleWeightedGraph<>(DefaultWeightedEdge.class);
        int source = n, sink = n + 1;
        for (int i = 0; i < n + 2; i++)
            g.addVertex(i);
        for (int i = 0; i < n; i++) {
            g.setEdgeWeight(g.addEdge(source, i), dataWeight * p[i]);
            g.setEdgeWeight(g.addEdge(i, sink), dataWeight * (1 - p[i]));
            if (i % w < w - 1)
                link(g, i, i + 1, pottsWeight, edgeWeight, e);
            if (i + w < n)
                link(g, i, i + w, pottsWeight, edgeWeight, e);
        }
        PushRelabelMFImpl<Integer, DefaultWeightedEdge> mf = new PushRelabelMFImpl<>(g);
        mf.calculateMinCut(source, sink);
        Set<Integer> fg = mf.getSourcePartition();

        ByteProcessor out = new ByteProcessor(w, h);
        for (int i = 0; i < n; i++)
            if (fg.contains(i))
                out.set(i, 255);
        return new ImagePlus(img.getTitle(), out);
    }

    private void link(SimpleWeightedGraph<Integer, DefaultWeightedEdge> g, int a, int b,
            float pottsWeight, float edgeWeight, float[] e) {
        g.setEdgeWeight(g.addEdge(a, b), pottsWeight * Math.exp(-edgeWeight * Math.max(e[a], e[b])));
    }

    // pixel values scaled by the range of the image type
    private float[] values(ImagePlus img) {
        ImageProcessor ip = img.getProcessor();
        double range = img.getBitDepth() == 32 ? 1.0 : ip.maxValue();
        float[] v = new float[img.getWidth() * img.getHeight()];
        for (int i = 0; i < v.length; i++)
            v[i] = (float) (ip.getf(i) / range);
        return v;
    }
}
