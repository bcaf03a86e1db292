package IsletJ;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;

/**
 * Classes of the ground truth and of the label images
 */
public enum GT {
    /**
     * Ground-truth classes: background, exocrine tissue and islets.
     */
    BG, EXO, ISL;

    /** label value of each class */
    public static Map<GT, Integer> map = new EnumMap<>(GT.class);
    /** contour colour of each class */
    public static Map<GT, Color> color = new EnumMap<>(GT.class);

    static {
        // Label values in the 8-bit label images.
        map.put(BG, 0);
        map.put(EXO, 128);
        map.put(ISL, 255);
        // BG has no colour, so color.get(BG) is null.
        color.put(EXO, Color.YELLOW);
        color.put(ISL, Color.GREEN);
    }
}
