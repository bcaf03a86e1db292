package IsletJ;

import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Particle table of the islets (Area and fitted ellipse) with a minimal diameter
 */
public class IsletsTable extends ExtTable {

    /**
     * Zero keeps every row that is marked valid.
     */
    private double threshold = 0.0;

    public void setThreshold(double diameter) {
        threshold = diameter;
    }

    /**
     * One value per row: marked valid and at least the threshold wide (the ellipse's minor axis);
     * rows below the threshold are marked invalid.
     */
    public Stream<Boolean> getValidIslets() {
        // The stream is lazy: rows are marked invalid only as it is consumed, on every traversal.
        return IntStream.range(0, size()).mapToObj(i -> {
            // Needs a "Minor" column. The ellipse's minor axis is the narrowest width.
            if( getValue("Minor", i) < threshold ) {
                setValue(RT_VALID, i, 0.0);
                return false;
            }
            return getValue(RT_VALID, i) == 1.0;
        });
    }
}
